/*
 * Plays a live video stream, chosen by the id in the starting intent, either on a local ExoPlayer
 * or on a Cast device when a Cast session is available. onCreate reads the intent extras, builds
 * the CastPlayer, observes the view model's live data and asks it for the stream URL. Each
 * resulting event is consumed once in handleStreamEvent, which builds a media source and hands its
 * media item to whichever player applies. The activity also listens to both players, and a
 * playback error can start a new URL request that feeds back through the same path. Lifecycle
 * callbacks pause, resume and release the local player.
 */
package se.garvera.play.ui.player.vimeo

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.DefaultMediaItemConverter
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.dynamite.DynamiteModule
import org.koin.androidx.viewmodel.ext.android.viewModel
import se.garvera.play.databinding.ActivityExoplayerBinding
import se.garvera.play.util2.IconProvider
import se.garvera.play.util2.PreferenceHelper
import se.kh.play.R

class VimeoLiveActivity : AppCompatActivity(), Player.Listener {


    companion object {

        @JvmField
        val EXTRA_IMAGE_URL = "IMAGE_URL"

        @JvmField
        val EXTRA_VIMEO_ID = "VIMEO_ID"

        @JvmField
        val EXTRA_TITLE = "TITLE"

        @JvmField
        val EXTRA_SUBTITLE = "SUBTITLE"

        /**
         * Lives in the companion, so it takes the activity explicitly and reaches its private
         * members through it. A null event is ignored, and getContentIfNotHandled yields the
         * payload only on the first call, so an event the observer sees again does not rebuild a
         * player.
         */
        private fun handleStreamEvent(
            activity: VimeoLiveActivity,
            content: Event<UrlData>?
        ) {
            content?.getContentIfNotHandled()?.also {
                if (it.success) {
                    val mediaSource = activity.buildMediaSource(
                        it.url,
                        it.type
                    )

                    // The cast player gets only the media item, not the HLS or progressive source,
                    // so the URI, mime type and metadata set in buildMediaSource are what reach
                    // the Cast receiver. The local player is neither built nor touched on this
                    // path.
                    if (activity.castPlayer.isCastSessionAvailable) {
                        activity.castPlayer.setMediaItem(mediaSource.mediaItem)
                        activity.castPlayer.addListener(activity)
                        activity.castPlayer.prepare()

                        activity.binding.castPlayerView.player = activity.castPlayer

                        activity.binding.let { binding ->
                            binding.castContainer.isVisible = true
                            binding.localPlayerView.isGone = true
                        }

                        // load background
                        if (PreferenceHelper.isLongEnough(activity.imageUrl)) {
                            // The cover art, shown in the cast container behind the cast controls,
                            // is loaded only when PreferenceHelper.isLongEnough accepts imageUrl.
                            Glide.with(activity)
                                .load(activity.imageUrl)
                                .centerCrop()
                                .placeholder(IconProvider().getPlaceholderResId())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(activity.binding.coverArt)
                        }
                    } else {
                        // A new local player is built on every successful event, including the
                        // reload started from onPlayerError; the one before it is released.
                        activity.releasePlayer()
                        activity.player = SimpleExoPlayer.Builder(activity).build()
                        activity.binding.localPlayerView.player = activity.player

                        activity.player?.addListener(activity)
                        activity.player?.playWhenReady = true
                        activity.player?.setMediaItem(mediaSource.mediaItem)
                        activity.player?.prepare()
                        activity.binding.let { binding ->
                            binding.castContainer.isGone = true
                            binding.localPlayerView.isVisible = true
                        }

                    }

                } else {
                    // On failure only the view model's error message is shown; no player is
                    // created or changed.
                    Toast.makeText(activity, it.errorMessage, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    private lateinit var binding: ActivityExoplayerBinding
    private var player: SimpleExoPlayer? = null


    private lateinit var castContext: CastContext
    private lateinit var castPlayer: CastPlayer

    private var vimeoId: String? = null
    var imageUrl: String? = null
    private val viewModel by viewModel<VimeoLiveViewModel>()
    var title = "Unknown"
    var subtitle = "-"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // getSharedInstance throws a RuntimeException when the Cast framework cannot load. The
            // loop walks the cause chain, and on a DynamiteModule.LoadingException shows an error
            // layout and returns early. Binding, castPlayer and the observer are then never set
            // up, which is why onDestroy checks castPlayer.isInitialized.
            castContext = CastContext.getSharedInstance(this)
        } catch (e: RuntimeException) {
            var cause = e.cause
            while (cause != null) {
                if (cause is DynamiteModule.LoadingException) {
                    setContentView(R.layout.cast_context_error)
                    return
                }
                cause = cause.cause
            }
            // Unknown error. We propagate it.
            throw e
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_exoplayer)

        imageUrl = intent.getStringExtra(VimeoLiveActivity.EXTRA_IMAGE_URL)

        vimeoId = intent.getStringExtra(VimeoLiveActivity.EXTRA_VIMEO_ID)

        // Missing extras fall back to "Unknown" and "-". These values end up as the title and
        // subtitle in the media metadata.
        title = intent.getStringExtra(VimeoLiveActivity.EXTRA_TITLE) ?: "Unknown"

        subtitle = intent.getStringExtra(VimeoLiveActivity.EXTRA_SUBTITLE) ?: "-"

        // Gives the cover image the shared transition name so it can animate in from the screen
        // that started this activity.
        ViewCompat.setTransitionName(
            binding.coverArt,
            getString(R.string.transition_image)
        )

        initializeCastPlayer()

        binding.localPlayerView.requestFocus()

        // The observer is tied to this activity's lifecycle, so events arrive only while it is
        // started.
        viewModel.liveData.observe(this) { liveEvent ->
            handleStreamEvent(this, liveEvent)
        }

        // vimeoId is passed on as read from the intent, even when the extra was absent and it is
        // null.
        viewModel.loadVideoLiveUrl(vimeoId)

    }

    private fun initializeCastPlayer() {
        castPlayer = CastPlayer(castContext, DefaultMediaItemConverter())
    }

    override fun onStop() {
        super.onStop()
        // Stopping only pauses the local player, and onResume restarts it. Both calls do nothing
        // while the cast path is in use, because player is then null.
        player?.playWhenReady = false
        if (isFinishing) {
            releasePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }


    private fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also for a destroy without finishing (a rotation), which onStop leaves playing.
        releasePlayer()
        if (::castPlayer.isInitialized) castPlayer.release()
    }


    private fun buildMediaSource(
        videoUrl: String,
        videoType: VideoType
    ): MediaSource {
        // The second argument is the user agent sent with the HTTP requests for the stream.
        val dataSourceFactory = DefaultDataSourceFactory(this, "khplay")

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(videoUrl.toUri())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtworkUri(imageUrl?.toUri())
                    .setSubtitle(subtitle)
                    .build()
            )

        // The branch sets the mime type that matches the factory. For example, an HLS URL gets
        // APPLICATION_M3U8 and an HlsMediaSource, while a progressive URL gets APPLICATION_MP4 and
        // a ProgressiveMediaSource.
        return when (videoType) {
            VideoType.HLS -> {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(
                    mediaItemBuilder
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .build()
                )
            }
            VideoType.PROGRESSIVE -> {
                return ProgressiveMediaSource
                    .Factory(dataSourceFactory)
                    .createMediaSource(
                        mediaItemBuilder
                            .setMimeType(MimeTypes.APPLICATION_MP4)
                            .build()
                    )
            }
        }

    }

    /**
     * Called for errors on both the local and the cast player, since the activity listens to each.
     * Errors other than an HTTP 403 are only logged, and the player is left as it is.
     */
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)

        Log.e(
            "ExoPlayer_Error",
            error.localizedMessage ?: ""
        )
        Log.e(
            "ExoPlayer_Error",
            "Error: ${error.errorCodeName}"
        )

        // An expired stream URL answers HTTP 403. Then the URL is requested again, and the new
        // event goes through handleStreamEvent.
        if ((error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode == 403) {
            viewModel.loadVideoLiveUrl(vimeoId)
        }
    }
}
