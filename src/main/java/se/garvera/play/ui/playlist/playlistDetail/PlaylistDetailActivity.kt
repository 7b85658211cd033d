/*
 * Shows one playlist's concerts, found in the shared app state by the intent's "key" extra, with
 * its image, description and a list that can switch between video and audio entries. onCreate
 * resolves the playlist, fills the header, loads the image from the download cache or the network,
 * and fills concertItems through filterConcerts for the choice button's current index. Picking
 * another index rebuilds concertItems in place and notifies the adapter. Tapping a row or play-all
 * starts a player activity with the playlist key and a track index. A downloaded image is cached
 * at full size and as a scaled banner before it is shown.
 */
package se.garvera.play.ui.playlist.playlistDetail

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import se.garvera.play.CastDialogFactory
import se.garvera.play.component.ChoiceButton
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.network.NetworkApiDelegate
import se.garvera.play.network.callback.NetworkError
import se.garvera.play.network.callback.ResultCallback
import se.garvera.play.ui.concert.ConcertAdapter
import se.garvera.play.ui.player.PlaylistMusicPlayerActivity
import se.garvera.play.ui.player.PlaylistPlayerActivity
import se.garvera.play.util2.AppState
import se.garvera.play.util2.DeviceSize
import se.garvera.play.util2.UserHelper
import se.garvera.play.util2.Utils
import se.kh.play.BuildConfig
import se.kh.play.R

/**
 * PlaylistDetail page showing concert in the playlist.
 */
class PlaylistDetailActivity : AppCompatActivity(), View.OnClickListener,
    ConcertAdapter.OnItemClickListener {
    private val TAG: String = PlaylistDetailActivity::class.java.simpleName

    /**
     * These are positions in the choice button. The select listener's literal 0 and 1 cases depend
     * on these exact values.
     */
    private val audioIndex: Int = 1
    private val videoIndex: Int = 0

    private val networkClient: NetworkApiDelegate = NetworkApiDelegate()
    /**
     * ConcertAdapter is given this same list instance, so it is only ever cleared and refilled,
     * never replaced; a new list would leave the adapter showing stale rows.
     */
    private val concertItems: ArrayList<Concert> = ArrayList()
    private lateinit var playlistObjectID: String
    /**
     * Stays null when the AppState lookup fails; the header is then left unfilled and
     * filterConcerts returns empty lists.
     */
    private var playlist: Festival? = null

    private lateinit var adapter: ConcertAdapter
    private lateinit var playAllButton: TextView
    private lateinit var textViewDescription: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var playlistImageView: ImageView
    private lateinit var choiceButton: ChoiceButton
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * trackId is passed on unchanged: onItemClick supplies the row position in the currently
     * filtered list, and playAll supplies 0.
     */
    private fun playAudio(trackId: Int) {
        val intent = Intent(this, PlaylistMusicPlayerActivity::class.java)
        intent.putExtra("key", playlistObjectID)
        intent.putExtra("trackId", trackId)
        startActivity(intent)
    }

    /**
     * Same as playAudio but opens the video player.
     */
    fun playVideo(trackId: Int) {
        val intent = Intent(this, PlaylistPlayerActivity::class.java)
        intent.putExtra("key", playlistObjectID)
        intent.putExtra("trackId", trackId)
        startActivity(intent)
    }

    /**
     * Any index other than audioIndex falls through to video, and each branch logs its own
     * analytics event before launching.
     */
    private fun playAll() {
        if (choiceButton.selectedIndex == audioIndex) {
            firebaseAnalytics.logEvent("play_playlist_all_audio", null)
            playAudio(0)
        } else {
            firebaseAnalytics.logEvent("play_playlist_all_video", null)
            playVideo(0)
        }
    }

    /**
     * The test is reversed from playAll: any index other than videoIndex plays audio.
     */
    override fun onItemClick(view: View, position: Int) {
        if (choiceButton.selectedIndex == videoIndex) {
            playVideo(position)
        } else {
            playAudio(position)
        }
    }

    /**
     * Large screens read the full-size cache key, others the banner key; objectId "p1" gives
     * "p1.png" and "p1_thumb.png". On a miss, playlist.image is downloaded and ImageCallback fills
     * both caches and the view.
     */
    fun loadPlaylistImage(playlist: Festival, imageView: ImageView) {
        val imageCacheKey = playlist.objectId + ".png"
        val thumbImageKey = playlist.objectId + "_thumb.png"
        val image: Bitmap?
        image = if (Utils.isLargeScreen(this)) {
            DownloadCacheManager.getInstance().getImage(imageCacheKey)
        } else {
            DownloadCacheManager.getInstance().getBanner(thumbImageKey)
        }
        image?.let {
            imageView.setImageBitmap(it)
        } ?: run {
            val imageLink = playlist.image
            networkClient.downloadFile(imageLink, ImageCallback(playlist, imageView))
        }
    }

    /**
     * Only the play-all button is handled; when the trial has expired an alert is shown instead of
     * playing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.activity_playlist_detail_button_playall -> {
                if (UserHelper.isTrialExpired(this)) {
                    Utils.showAlertDialog(this, resources.getString(R.string.login_to_play))
                } else {
                    playAll()
                }
            }
        }
    }

    /**
     * Order matters: choiceButton must be found before filterConcerts reads its selectedIndex, and
     * adapter must exist before the select listener can call notifyDataSetChanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_detail)

        val toolbar = findViewById<Toolbar>(R.id.playlist_detail_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.firebaseAnalytics = Firebase.analytics

        playlistObjectID = intent.getStringExtra("key") ?: ""
        playlist = AppState.getInstance()?.findFestivalById(playlistObjectID)

        playAllButton = findViewById(R.id.activity_playlist_detail_button_playall)
        playAllButton.setOnClickListener(this)

        playlistImageView = findViewById(R.id.activity_playlist_detail_image)

        textViewDescription = findViewById(R.id.activity_playlist_detail_description)

        playlist?.let {
            supportActionBar?.setTitle(it.getLocalizedName())
            textViewDescription.text = it.getLocalizedDescription()
            loadPlaylistImage(it, playlistImageView)
        }

        recyclerView = findViewById(R.id.activity_playlist_detail_reyclerview)
        recyclerView.setHasFixedSize(false)

        val layoutManager = LinearLayoutManager(this)

        choiceButton = findViewById(R.id.activity_playlist_detail_choice_button)

        recyclerView.layoutManager = layoutManager
        // filterConcerts clears concertItems itself, so after this call the list holds only the
        // filtered result.
        concertItems.addAll(filterConcerts(choiceButton.selectedIndex))
        adapter = ConcertAdapter(this, concertItems)
        adapter.listener = this
        recyclerView.adapter = adapter

        // Outside the "gso" flavor the choice button is hidden, so the list keeps its initial
        // selection. Play-all then gets a fixed button_width on tablets and full width on phones.
        if (BuildConfig.FLAVOR != "gso") {
            choiceButton.visibility = View.GONE

            if (DeviceSize(this).isTablet()) {
                val w = resources.getDimension(R.dimen.button_width)
                playAllButton.layoutParams.width = w.toInt()
            } else {
                playAllButton.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }

        // Indexes other than 0 and 1 leave the list empty, because it was already cleared.
        choiceButton.setOnSelectIndexListener { i, _ ->
            concertItems.clear()
            when (i) {
                0 -> concertItems.addAll(filterConcerts(videoIndex))
                1 -> concertItems.addAll(filterConcerts(audioIndex))
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Puts the Cast button on media_route_menu_item with CastDialogFactory; returning true shows
     * the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main, menu)

        if (menu != null) {
            val item = CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
            val mediaRouteButton: MediaRouteButton = item.actionView as MediaRouteButton
            mediaRouteButton.setDialogFactory(CastDialogFactory())
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's Up arrow closes this screen instead of navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Video keeps concerts with at least one video stream, audio those with remote sound.
    private fun filterConcerts(index: Int): List<Concert> {
        // This clear empties the adapter's backing list as a side effect; callers add the returned
        // list afterwards.
        concertItems.clear()
        var concerts: List<Concert> = ArrayList()
        // An index that matches neither constant returns an empty list.
        if (index == videoIndex) {
            concerts = playlist?.concerts?.filter {
                // Null and empty URLs both count as missing, so one non-empty URL out of the three
                // keeps the concert.
                !it.videoStreamUrl.isNullOrEmpty() || !it.hdVideoStreamUrl.isNullOrEmpty() ||
                        !it.sdVideoStreamUrl.isNullOrEmpty()
            } ?: ArrayList()
        } else if (index == audioIndex) {
            concerts = playlist?.concerts?.filter { it.hasRemoteSound() } ?: ArrayList()
        }
        return concerts
    }

    /**
     * Holds the playlist and target view until the download finishes.
     */
    class ImageCallback(private val playlist: Festival, private val imageView: ImageView) :
        ResultCallback<ByteArray>() {
        /**
         * A null result, or bytes that do not decode, change nothing. Otherwise the full image is
         * cached under "<objectId>.png" and a screen-scaled copy under "<objectId>_thumb.png", and
         * only the scaled copy is shown.
         */
        override fun onSuccess(result: ByteArray?) {
            result?.let {
                val image: Bitmap? = Utils.decodeBitmap(it)
                image?.let {
                    val imageCacheKey = playlist.objectId + ".png"
                    DownloadCacheManager.getInstance().putImage(imageCacheKey, it)
                    val thumbImageKey = playlist.objectId + "_thumb.png"
                    Utils.scaleBitmapToScreen(it)?.let { image ->
                        DownloadCacheManager.getInstance().putBanner(thumbImageKey, image)
                        imageView.setImageBitmap(image)
                    }
                }
            }
        }

        /**
         * Download failures are ignored, so the view keeps whatever image it already had.
         */
        override fun onError(error: NetworkError) = Unit
    }


}
