/*
 * Drives a concert detail screen: it finds a concert, then tells the ConcertView to show the
 * concert, its image, loading state and messages. loadConcert fills the concert field. Every later
 * call reads that field, such as loadImage, getStreamUrl, canDownload and the download checks, and
 * each of them treats a missing concert as absent URLs or fixed keys. Two flags track the favorite
 * state. favorite is the live toggle and savedFavorite is the starting value. syncFavorite pushes
 * the toggle to FavoritesSync, and saveFavoriteChange writes preferences only when the two flags
 * differ.
 */
package se.garvera.play.ui.concert

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.model.Concert
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.network.NetworkUtil
import se.garvera.play.network.callback.NetworkError
import se.garvera.play.network.callback.ResultCallback
import se.garvera.play.util2.AppState
import se.garvera.play.util2.FavoritesSync
import se.garvera.play.util2.LanguageManager
import se.garvera.play.util2.PlayConfig
import se.garvera.play.util2.UserHelper
import se.garvera.play.util2.Utils
import se.kh.play.R

class ConcertDetailPresenter(context: Context, delegate: ConcertView) {

    private val context: Context = context
    private val view: ConcertView = delegate
    private var concert: Concert? = null
    /**
     * The favorite value when the screen opened; saveFavoriteChange compares it with favorite to
     * decide whether anything changed.
     */
    private var savedFavorite = false
    private var favorite = false
    private val requests = NetworkApiDelegate()
    private val logTag: String = ConcertDetailPresenter::class.java.simpleName

    // Localized name of the genre with this id, or null unless exactly one genre matches
    private fun findGenreName(genreId: String): String? {
        val appState = AppState.getInstance()
        val genres = appState?.genres ?: return null
        val matches = genres.filter { it.objectId == genreId }
        val match = if (matches.size == 1) matches[0] else null
        return match?.getName(LanguageManager.getLanguage())
    }

    /**
     * Adds the concert to FavoritesSync or removes it, whichever the current toggle says; it does
     * nothing until a concert is loaded.
     */
    fun syncFavorite() {
        concert?.let {
            if (favorite) {
                FavoritesSync.addFavorite(it.objectId)
            } else {
                FavoritesSync.removeFavorite(it.objectId)
            }
        }
    }

    /**
     * Sets both flags to the same value, so saveFavoriteChange sees no change until the toggle
     * moves.
     */
    fun initFavorite(isFavorite: Boolean) {
        this.favorite = isFavorite
        this.savedFavorite = isFavorite
    }

    /**
     * A concert already held in AppState is shown at once with no request; only a miss goes to the
     * network.
     */
    fun loadConcert(concertObjectID: String) {
        val info = AppState.getInstance()
        val current = info?.findConcertById(concertObjectID)
        if (current != null) {
            concert = current
            view.showConcert(current)
            view.showDetails()
            view.hideLoading()
        } else {
            requests.fetchConcert(concertObjectID, true, object : ResultCallback<Concert>() {
                override fun onSuccess(response: Concert) {
                    concert = response
                    view.showConcert(response)
                    view.showDetails()
                    view.hideLoading()
                }
                // On failure only the loading indicator is hidden, so concert keeps whatever it
                // held before.
                override fun onError(error: NetworkError) {
                    view.hideLoading()
                }
            })
        }
    }

    /**
     * Ids that match no genre, or more than one, are dropped, so with ids a, b, c and only b
     * unknown the result has two names; a null list gives an empty list.
     */
    fun resolveGenreNames(list: List<String>?): List<String> {
        return list?.mapNotNull { findGenreName(it) } ?: emptyList()
    }

    fun loadImage() {
        // Large screens read the full-image cache and others the banner cache, under the keys the
        // concert list caches them with. Without a concert, these fixed keys are used.
        val imageKey = (concert?.objectId ?: "objId") + ".png"
        val bannerKey = (concert?.objectId ?: "objId") + "_thumb.png"
        var image: Bitmap?
        if (Utils.isLargeScreen(context)) {
            image = DownloadCacheManager.getInstance().getImage(imageKey)
        } else {
            image = DownloadCacheManager.getInstance().getBanner(bannerKey)
        }
        if (image != null) {
            view.showImage(image)
        } else {
            // On a cache miss the image is downloaded; failures are silently ignored, so the view
            // keeps no image.
            requests.downloadFile(concert?.image, object : ResultCallback<ByteArray>() {
                override fun onSuccess(response: ByteArray?) {
                    if (response != null) {
                        val image = Utils.decodeBitmap(response)
                        if (image != null) {
                            // The full decoded bitmap goes to the image cache and a screen-scaled
                            // copy to the banner cache, but only the scaled copy is shown; if
                            // scaling returns null, nothing is shown.
                            DownloadCacheManager.getInstance().putImage(imageKey, image)
                            val scaledImage = Utils.scaleBitmapToScreen(image)
                            scaledImage?.let {
                                DownloadCacheManager.getInstance().putBanner(bannerKey, it)
                                view.showImage(it)
                            }
                        }
                    }
                }
                override fun onError(error: NetworkError) {
                }
            })
        }
    }

    /**
     * Picks the video source by connection type and returns null when the concert or the chosen
     * URL is missing.
     */
    fun getStreamUrl(): String? {
        val connectionType = NetworkUtil.getNetworkType(context)
        val state = AppState.getInstance()
        // Any streaming quality other than 2, including a null AppState, selects the SD URLs.
        val sd = state?.getStreamingQuality(context) != 2

        return when (connectionType) {
            NetworkUtil.NetworkType.WIFI -> {
                val localUrl = if (sd) concert?.sdVideoStreamUrl else concert?.hdVideoStreamUrl
                // On WiFi a missing stream URL falls back to the download URL of the same quality.
                if (localUrl == null) if (sd) concert?.sdVideoDownloadUrl else concert?.hdVideoDownloadUrl else localUrl
            }
            NetworkUtil.NetworkType.MOBILE ->
                if (concert?.hasLocalVideo(context) == true) concert?.getLocalVideoFile(context)
                else if (sd) concert?.sdVideoStreamUrl else concert?.hdVideoStreamUrl
            else ->
                if (concert?.hasLocalVideo(context) == true) concert?.getLocalVideoFile(context).also {
                    Log.d(logTag, "no network, use local link $it")
                } else {
                    // With no connection and no local file, the user is told there is no internet
                    // and an empty string is returned rather than null.
                    view.showMessage(context.getString(R.string.dialog_no_internet))
                    ""
                }
        }
    }

    /**
     * True only while a download runs and its URL equals this concert's local video file.
     */
    fun isDownloadingVideo(): Boolean {
        return if (DownloadCacheManager.getInstance().isDownloading()) {
            val currentUrl = DownloadCacheManager.getInstance().currentUrl
            currentUrl == concert?.getLocalVideoFile(context)
        } else {
            false
        }
    }

    fun getFavorite(): Boolean {
        return favorite
    }

    fun getSavedFavorite(): Boolean {
        return savedFavorite
    }

    /**
     * Checks the running download against both selectVideoUrl results, for arguments 1 and 2;
     * either match counts.
     */
    fun matchesCurrentStream(): Boolean {
        val streamUrl = DownloadCacheManager.getInstance().currentUrl
        val isDownloading = DownloadCacheManager.getInstance().isDownloading()
        if (isDownloading) {
            val current1 = concert?.selectVideoUrl(1)
            if (streamUrl == current1) {
                return true
            }
            val current2 = concert?.selectVideoUrl(2)
            if (streamUrl == current2) {
                return true
            }
        }
        return false
    }

    fun saveFavoriteChange() {
        if (favorite != savedFavorite) {
            FavoritesSync.saveFavoritesToPrefs(context)
        }
    }

    fun setFavorite(isFavorite: Boolean) {
        this.favorite = isFavorite
    }

    fun setSavedFavorite(isSavedFavorite: Boolean) {
        this.savedFavorite = isSavedFavorite
    }

    /**
     * Without a concert both URLs read as null, which counts as blank, so the result is false.
     */
    fun canDownload(): Boolean {
        return UserHelper.isLoggedIn() && (
                !concert?.hdVideoDownloadUrl.isNullOrBlank()
                        || !concert?.sdVideoDownloadUrl.isNullOrBlank())
    }

    /**
     * Playback is allowed on the free tier, or when needsUpgrade holds and the device is on WiFi
     * or mobile data.
     */
    fun isPlaybackAllowed(): Boolean {
        val connected = UserHelper.needsUpgrade()
                && NetworkUtil.getNetworkType(context).let {
            it == NetworkUtil.NetworkType.WIFI || it == NetworkUtil.NetworkType.MOBILE }

        return PlayConfig.getPlayAccess() == PlayConfig.PriceTier.free || connected
    }

    fun toggleFavorite() {
        favorite = !favorite
    }

}
