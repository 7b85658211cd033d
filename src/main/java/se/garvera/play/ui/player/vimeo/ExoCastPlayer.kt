/*
 * Plays one video URL either on the device, through an ExoPlayer shown in a PlayerView, or on a
 * cast receiver, through a CastPlayer driven by a PlayerControlView. Construction registers this
 * object as listener on both players and starts on whichever suits the current cast session. The
 * session callbacks then switch between the players. Each switch stops and clears the old player
 * and loads the same media item on the new one. Only the play-when-ready flag carries over. Key
 * events go to the view of the active player.
 */
package se.garvera.play.ui.player.vimeo

import android.content.Context
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.gms.cast.framework.CastContext

class ExoCastPlayer(localPlayerView: PlayerView,
                    castControlView: PlayerControlView,
                    private val context: Context,
                    castContext: CastContext?,
                    private val videoUrl: String,
                    private val  type: VideoType) :
    Player.Listener,
    SessionAvailabilityListener {
    private val playerView: PlayerView = localPlayerView

    private val controlView: PlayerControlView = castControlView

    private val exoPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
    /**
     * castContext must be non-null here, or the !! throws during construction.
     */
    private val castPlayer = CastPlayer(castContext!!)
    /**
     * Null until init picks the first player, and compared by identity in setCurrentPlayer.
     */
    private var currentPlayer: Player? = null
    /**
     * Only the MediaItem of the built source is used, because setCurrentPlayer passes that item to
     * either player. For example, PROGRESSIVE yields a video/mp4 item wrapped in a
     * ProgressiveMediaSource.
     */
    private fun buildMediaSource(url: String, type: VideoType): MediaSource {
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(context, "khplay")
        // The cast receiver must be told the MIME type.
        val media = MediaItem.Builder().setUri(Uri.parse(url))
            .setMimeType(if (type == VideoType.HLS) MimeTypes.APPLICATION_M3U8 else MimeTypes.VIDEO_MP4).build()

        return when (type) {
            VideoType.HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(media)
            else -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(media)
        }
    }

    init {
        exoPlayer.addListener(this)
        playerView.player = exoPlayer

        castPlayer.addListener(this)
        castPlayer.setSessionAvailabilityListener(this)
        controlView.player = castPlayer
        // A cast session that already exists makes playback start remotely, and otherwise it
        // starts locally.
        setCurrentPlayer(if (castPlayer.isCastSessionAvailable) castPlayer else exoPlayer)


    }

    private fun setCurrentPlayer(player: Player) {
        // A repeated callback for the active player returns here, so playback is not reloaded.
        if (currentPlayer === player) {
            return
        }
        // Only one surface shows at a time: the local video view or the remote control bar.
        if (player === exoPlayer) {
            playerView.visibility = View.VISIBLE
            controlView.hide()
        } else {
            playerView.visibility = View.GONE
            controlView.show()
        }
        // Carry the play state over from the previous player, unless it had finished
        var playWhenReady = false
        currentPlayer?.apply {
            // An ended player keeps false, so the new player does not start playing on its own.
            playWhenReady = if (playbackState == Player.STATE_ENDED) false else this.playWhenReady
            stop()
            clearMediaItems()
        }

        currentPlayer = player
        // The new player gets the same URL and type on every switch, and no playback position is
        // passed.
        player.setMediaItem(buildMediaSource(videoUrl, type).mediaItem)
        player.playWhenReady = playWhenReady
        player.prepare()
    }

    fun handleKeyEvent(event: KeyEvent?): Boolean {
        return if (currentPlayer === exoPlayer) {
            // The event must be non-null, or the !! throws.
            playerView.dispatchKeyEvent(event!!)
        } else {
            controlView.dispatchKeyEvent(event!!)
        }
    }


    /**
     * The session listener is cleared before the players are released, so later session callbacks
     * cannot call setCurrentPlayer on released players.
     */
    fun release() {
        castPlayer.setSessionAvailabilityListener(null)
        castPlayer.release()
        playerView.player = null
        exoPlayer.release()
    }

    override fun onCastSessionAvailable() {
        setCurrentPlayer(castPlayer)
    }

    override fun onCastSessionUnavailable() {
        setCurrentPlayer(exoPlayer)
    }

    // Player.Listener implementation.
    override fun onPlaybackStateChanged(playbackState: Int) {
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
    }

    override fun onTracksChanged(tracks: Tracks) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    companion object {
        private const val TAG = "ExoCastDemoPlayer"
    }
}
