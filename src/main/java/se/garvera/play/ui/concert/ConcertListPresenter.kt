/*
 * Loads the concert catalogue and splits it into lists a concert list screen reads directly:
 * concerts, allConcerts, featured and interviews. fetchConcerts reuses the list held in AppState
 * unless it is empty or has pending changes; otherwise it downloads once at a time and passes the
 * result to updateConcerts. updateConcerts filters, sorts, stores the result back into AppState
 * and rebuilds the derived lists, caching an image URL per concert as it goes. fetchCategories and
 * fetchPartnerConcerts refresh AppState in the same cache-or-fetch way but do not notify the view.
 */
package se.garvera.play.ui.concert

import android.content.Context
import android.util.Log
import se.garvera.play.config.AccountType
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.model.Concert
import se.garvera.play.model.Genre
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.network.callback.NetworkError
import se.garvera.play.network.callback.ResultCallback
import se.garvera.play.util2.AppState
import se.garvera.play.util2.PreferenceHelper
import se.garvera.play.util2.UserHelper
import se.garvera.play.util2.Utils
import java.util.Date

/**
 * upcomingOnly decides whether updateConcerts filters the incoming list.
 */
class ConcertListPresenter(private val context: Context, private val view: ConcertListCallback, private val upcomingOnly: Boolean) {

    @JvmField
    var concerts: MutableList<Concert> = ArrayList<Concert>()
    @JvmField
    var allConcerts: MutableList<Concert> = ArrayList<Concert>()
    @JvmField
    var featured: MutableList<Concert> = ArrayList<Concert>()
    @JvmField
    var interviews: MutableList<Concert> = ArrayList<Concert>()
    /**
     * Not filled or cleared by updateConcerts; it keeps whatever callers put in it.
     */
    @JvmField
    var favorites: MutableList<Concert> = ArrayList<Concert>()
    var networkClient: NetworkApiDelegate = NetworkApiDelegate()
    /**
     * Read once at construction, so a null AppState then leaves every session step below a no-op.
     */
    val session: AppState? = AppState.getInstance()
    /**
     * Guards against a second concert request while one is in flight; both callbacks reset it.
     */
    private var downloading = false
    private val logTag: String = ConcertListPresenter::class.java.simpleName

    /**
     * Keeps an already stored URL if isLongEnough accepts it. Otherwise a live concert gets a
     * YouTube thumbnail derived from its stream URL, saved only when non-empty, and any other
     * concert gets its image URL.
     */
    private fun saveImageUrl(current: Concert?) {
        if (current != null) {
            val id = current.objectId
            val url = PreferenceHelper.getUrlFromPreference(context, id)
            if (PreferenceHelper.isLongEnough(url)) return

            if (current.isLive()) {
                val remoteUrl = current.videoStreamUrl
                val media = Utils.getYoutubeThumbnailUrl(remoteUrl)
                if (media.isNotEmpty()) {
                    PreferenceHelper.saveUrlInPreference(context, id, media)
                }
            } else {
                PreferenceHelper.saveUrlInPreference(context, id, current.image?.url)
            }
        }
    }

    fun fetchConcerts() {
        Log.d(logTag, "Fetch concerts")
        val present = session?.allConcerts
        val pendingChanges = session?.hasPendingChanges
        // A null session gives null pendingChanges, which fails the == false test and forces a
        // download.
        if (present != null && present.isNotEmpty() && pendingChanges == false) {
            updateConcerts(present)
            view.onConcertsLoaded()
        } else if (!downloading) {
            downloading = true
            Log.d(logTag, "Download concerts from server")
            view.showLoading()
            networkClient.fetchConcerts(object : ResultCallback<List<Concert>>() {
                override fun onSuccess(response: List<Concert>) {
                    session?.isInitialized = true
                    updateConcerts(response)
                    view.onConcertsLoaded()
                    downloading = false
                }

                override fun onError(error: NetworkError) {
                    view.onConcertsEmpty()
                    downloading = false
                }
            })
        }
    }

    fun fetchCategories() {
        val present = session?.genres
        val pendingChanges = session?.hasPendingChanges
        if (present == null || present.isEmpty() || pendingChanges == true) {
            networkClient.fetchGenres(object : ResultCallback<List<Genre>>() {
                override fun onSuccess(response: List<Genre>) {
                    session?.replaceGenres(response)
                }

                override fun onError(error: NetworkError?) {
                    // errors are ignored
                }
            })
        }
    }

    fun fetchPartnerConcerts() {
        if (UserHelper.hasUserType(AccountType.PARTNER)) {
            val present = session?.recentConcerts
            val pendingChanges = session?.hasPendingChanges
            if (present == null || present.isEmpty() || pendingChanges == true) {
                networkClient.fetchPartnerConcerts(object : ResultCallback<List<Concert>>() {
                    override fun onSuccess(response: List<Concert>) {
                        session?.replaceRecentConcerts(response)
                    }

                    override fun onError(error: NetworkError) {
                        // errors are ignored
                    }
                })
            }
        }
    }

    fun hasNoConcerts(): Boolean {
        return allConcerts.isEmpty()
    }

    fun updateConcerts(list: List<Concert>?) {
        // The synced flag is set even when list is null, in which case no list changes.
        DownloadCacheManager.getInstance().isConcertsSynced = true
        if (list != null) {
            concerts.clear()
            allConcerts.clear()
            featured.clear()
            interviews.clear()
            // Keeps concerts that are not live and whose availableFrom is before now, plus every
            // interview. For example, a live show, a past recording and an interview leave only
            // the latter two.
            if (upcomingOnly) {
                val filtered = ArrayList<Concert>()
                for (concert in list) {
                    val date = concert.availableFrom
                    val use = (!concert.isLive() && date != null && date.before(Date())) || concert.isInterview()
                    if (use) {
                        filtered.add(concert)
                    }
                }
                concerts.addAll(filtered)
            } else {
                concerts.addAll(list)
            }
            if (concerts.size > 1) {
                concerts.sortWith(ConcertComparator())
            }

            // The session receives the filtered, sorted copy, so a later fetchConcerts reuses that
            // list instead of the raw response.
            AppState.getInstance()?.allConcerts = ArrayList(concerts)

            // All four lists were cleared above, so each call rebuilds them from this list.
            allConcerts.addAll(concerts)

            for (current in concerts) {
                saveImageUrl(current)

                // A concert can land in both featured and interviews.
                if (current.isPastAvailability()) {
                    featured.add(current)
                }
                if (current.isInterview()) {
                    interviews.add(current)
                }
            }
        }
    }

    /**
     * Sorts live concerts first, since false orders before true; sortWith is stable, so other
     * order is kept.
     */
    class ConcertComparator : Comparator<Concert?> {
        override fun compare(concertA: Concert?, concertB: Concert?): Int {
            return compareValues(!concertA!!.isLive(), !concertB!!.isLive())
        }
    }
}
