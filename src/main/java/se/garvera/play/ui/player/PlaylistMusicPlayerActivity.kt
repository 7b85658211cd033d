/*
 * Plays a festival's concerts one after another as a playlist, driving AudioService only through
 * intents and reading its progress back from broadcasts. onCreate resolves the festival from
 * AppState, keeps only concerts with remote sound, and calls loadTrack for the index passed in the
 * intent. loadTrack copies the current concert into fields, then either plays the cached local
 * file or hides the controls and runs the download flow, whose completion callback calls loadTrack
 * again. TimeChangedReceiver moves the seekbar and, at track end, advances the index and loads the
 * next track. So currentIndex, isPlaying, seekPosition and duration are shared by the buttons, the
 * seekbar listener and the receiver.
 */
package se.garvera.play.ui.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.model.Concert
import se.garvera.play.model.Festival
import se.garvera.play.service.AudioService
import se.garvera.play.service.push.NotificationChannels
import se.garvera.play.ui.MainActivity
import se.garvera.play.util2.AppState
import se.garvera.play.util2.FileHelper
import se.garvera.play.util2.IconProvider
import se.garvera.play.util2.UserHelper
import se.garvera.play.util2.Utils
import se.kh.play.R

/**
 * Music player for playlist of concerts
 */
class PlaylistMusicPlayerActivity : AppCompatActivity(), DownloadCacheManager.DownloadCallback, View.OnClickListener {

    private lateinit var textViewDuration: TextView
    private lateinit var seekBar: SeekBar
    /**
     * Created fresh by showDownloadProgress for each download and dismissed in onDownloadComplete;
     * null until the first download starts.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The activity's own view of the service state, set by the start, resume and seek helpers and
     * cleared by pausePlayback and the receiver at track end; it picks pause or resume on the play
     * button and whether stopPlaybackAndExit tears down the service.
     */
    private var isPlaying = false
    /**
     * The seekbar listener stores a position here, but the receiver overwrites it with a 0–100
     * percentage; startPlayback sends whatever value it holds as the seek_position extra.
     */
    private var seekPosition = 0
    private lateinit var titleTextView: TextView
    private lateinit var textViewConductor: TextView
    /**
     * Set once in onCreate; if the lookup fails the activity finishes before this or any later
     * lateinit field is assigned.
     */
    private lateinit var playlist: Festival
    /**
     * Holds only concerts whose hasRemoteSound is true, so currentIndex counts positions in this
     * filtered list, not in playlist.concerts.
     */
    private lateinit var musicPlaylist: List<Concert>
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * This field and the four below are filled by getCurrentTrack and read by loadTrack, the
     * service intents and loadCoverArt; they keep the previous track's values when getCurrentTrack
     * returns null.
     */
    private var trackId: String? = null
    private var localMediaPath: String? = null
    private var imageUrl: String? = null
    private var trackTitle: String? = null
    private var conductor: String? = null
    /**
     * Taken from each progress broadcast; it stays 0 until the first one arrives, so a seek made
     * before then computes position 0.
     */
    private var duration: Int = 0
    private lateinit var imageView: ImageView
    private lateinit var buttonPlayPause: ImageButton
    private lateinit var buttonPlayNext: ImageButton
    private lateinit var buttonPlayPrevious: ImageButton
    private lateinit var textViewProgress: TextView
    private val TAG = PlaylistMusicPlayerActivity::class.java.simpleName
    /**
     * Stays -1 only until onCreate reads the intent; advanceIndex and retreatIndex change it by
     * one without clamping, and getCurrentTrack returns null once it reaches musicPlaylist.size.
     */
    private var currentIndex = -1

    var isSeeking = false
    protected var handler: Handler? = null
    /**
     * Registered at most once by registerTimeReceiver; a non-null value is what makes onDestroy
     * unregister it and stop the audio service.
     */
    var trackReceiver: TimeChangedReceiver? = null

    companion object {
        /**
         * Uses the same action string as MusicPlayerActivity, so this receiver reacts to every
         * broadcast the service sends under that action.
         */
        var timeChangedAction = MusicPlayerActivity.PROGRESS_UPDATE_ACTION
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_musicplayer)
        firebaseAnalytics = Firebase.analytics

        // Selects the festival; a missing extra is passed to findFestivalById as null.
        val key: String? = intent.getStringExtra("key")

        val appState = AppState.getInstance()

        // If AppState or the festival is missing the activity finishes and returns before any view
        // is bound; onDestroy still runs but finds trackReceiver null and does nothing.
        playlist = appState?.findFestivalById(key) ?: run {
            finish()
            return
        }

        // A festival with null concerts yields an empty list; loadTrack then finds no track and
        // nothing is shown or played.
        musicPlaylist = playlist.concerts?.filter { it.hasRemoteSound() } ?: ArrayList()

        // The trackId extra is read as an index into the filtered list, defaulting to 0, not as an
        // object id.
        currentIndex = intent.getIntExtra("trackId", 0)

        // Registers this activity as the callback that receives onDownloadComplete; it has to
        // happen before loadTrack can start a download.
        DownloadCacheManager.getInstance().setCallback(this)

        // Resolve the Views from the layout
        imageView = findViewById(R.id.activity_music_player_coverart)
        titleTextView = findViewById(R.id.activity_music_player_title)
        textViewConductor = findViewById(R.id.activity_music_player_conductor)
        textViewDuration = findViewById(R.id.player_control_textView_duration)
        textViewProgress = findViewById(R.id.player_control_textView_progress)

        buttonPlayPause = findViewById(R.id.player_control_button_start_pause)
        buttonPlayPause.setOnClickListener(this)

        buttonPlayNext = findViewById(R.id.player_control_button_next)
        buttonPlayNext.visibility = View.VISIBLE
        buttonPlayNext.setOnClickListener(this)

        buttonPlayPrevious = findViewById(R.id.player_control_button_previous)
        buttonPlayPrevious.visibility = View.VISIBLE
        buttonPlayPrevious.setOnClickListener(this)

        seekBar = findViewById(R.id.player_control_seekbar)
        seekBar.setOnSeekBarChangeListener(SeekBarListener())
        // Progress is kept as a percentage from 0 to 100; the listener and the receiver convert
        // between it and positions using duration.
        seekBar.max = 100
        seekBar.progressDrawable.setColorFilter(
                PorterDuffColorFilter(
                        ContextCompat.getColor(this, IconProvider.getAttrResourceId(this, R.attr.colorAccent)),
                        PorterDuff.Mode.SRC_IN
                )
        )

        // make the cover art half as high as the screen
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        // Example: a display 1920 pixels high gives a cover art height of 960 pixels.
        val calculatedHeight = height / 2

        val layoutParams = imageView.layoutParams
        // The existing LayoutParams object is changed in place before the view is first laid out.
        layoutParams.height = calculatedHeight

        titleTextView.rootView.setBackgroundColor(ContextCompat.getColor(this, R.color.background))
        // Runs last because it writes to the text views and may hide controls or show a popup
        // anchored on imageView.
        loadTrack()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The service is only stopped when a receiver exists, that is when a local file started
        // playing at least once; the IllegalArgumentException catch covers unregistering a
        // receiver that stopPlaybackAndExit already removed.
        try {
            if (trackReceiver != null) {
                unregisterReceiver(trackReceiver)
                stopAudioService()
            }
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "onDestroy: IllegalArgumentException")
        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating any items.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation goes through the same teardown as the back key.
                stopPlaybackAndExit()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.player_control_button_next -> {
                // Stops the service and resets the progress display to 0 before moving on, so the
                // next track starts from its beginning; updateNavigationButtons makes this button
                // unclickable on the last track.
                stopAudioService()
                seekBar.progress = 0
                seekPosition = 0
                textViewProgress.text = Utils.formatDuration(0)
                advanceIndex()
                loadTrack()
            }
            R.id.player_control_button_previous -> {
                // Mirrors the next branch; updateNavigationButtons makes this button unclickable
                // on the first track.
                stopAudioService()
                seekBar.progress = 0
                seekPosition = 0
                textViewProgress.text = Utils.formatDuration(0)
                retreatIndex()
                loadTrack()
            }
            R.id.player_control_button_start_pause -> {
                if (isPlaying) {
                    pausePlayback()
                } else {
                    // Progress 100 is read as the end of the track, so playback restarts at 0 with
                    // a full start intent rather than a resume.
                    if (seekBar.progress == 100) {
                        // If playback ended, play from the beginning
                        seekBar.progress = 0
                        seekPosition = 0
                        textViewProgress.text = Utils.formatDuration(0)
                        startPlayback()
                    } else {
                        resumePlayback()
                    }
                }
            }
        }
    }

    /**
     * [SeekBar.OnSeekBarChangeListener] bound to the seekbar
     */
    inner class SeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only logs; the thumb position is acted on in onStopTrackingTouch.
            Log.d(TAG, "seekbar trackProgress " + seekBar.progress.toString())
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
            // Marks a drag in progress and previews the time at the thumb. Example: progress 25
            // with duration 200 gives 0.25 × 200 = 50, shown through formatDuration.
            isSeeking = true
            val percent = (bar.progress / 100.0).toFloat()
            seekPosition = (percent * duration).toInt()
            textViewProgress.text = Utils.formatDuration(seekPosition)
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            val percent = (bar.progress / 100.0).toFloat()
            // Same conversion as in onStartTrackingTouch, using the final thumb position.
            seekPosition = (duration * percent).toInt()

            Log.d(TAG, "percent: $percent trackProgress = $seekPosition")

            // seekPlayback is sent when isPlaying is false and seekPausedPlayback when it is true;
            // in both cases the lines below set the pause icon and isPlaying to true.
            if (!isPlaying) {
                seekPlayback(seekPosition)
            } else {
                seekPausedPlayback(seekPosition)
            }
            buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_pause_s))
            isPlaying = true
            isSeeking = false
        }
    }

    /**
     * [BroadcastReceiver] to update position of seekbar from service
     */
    inner class TimeChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts with any other action are ignored.
            if (intent.action == timeChangedAction) {
                val currentPosition = intent.getIntExtra("CURRENT_POSITION", 0)
                // Defaults to 0 when the extra is missing, which clears the duration label and
                // skips the seekbar update below.
                duration = intent.getIntExtra("DURATION_IN_SECONDS", 0)

                val formattedDuration = Utils.formatDuration(duration)
                if (duration != 0) {
                    textViewDuration.text = formattedDuration
                } else {
                    textViewDuration.text = ""
                }

                // A position of -1 marks the end of the track: the service is stopped, progress
                // reset and the next index loaded, so tracks play back to back; after the last one
                // loadTrack finds no track and playback ends.
                if (currentPosition == -1) {
                    buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_play_s))
                    isPlaying = false
                    stopAudioService()
                    seekBar.progress = 0
                    seekPosition = 0
                    textViewProgress.text = Utils.formatDuration(0)
                    advanceIndex()
                    loadTrack()
                } else {
                    textViewProgress.text = Utils.formatDuration(currentPosition)

                    if (duration != 0) {
                        // Integer arithmetic: position 30 with duration 120 gives 30 × 100 / 120 =
                        // 25; progress reaches 100 only when position equals duration, which the
                        // play button treats as finished.
                        seekPosition = currentPosition * 100 / duration
                        seekBar.progress = seekPosition
                    }
                }
            }
        }
    }

    //********************************** private methods *********************************************
    /**
     * Loads the track at the current index
     */
    private fun loadTrack() {
        // Stops when currentIndex is past the end; otherwise getCurrentTrack has just refreshed
        // the fields read below.
        getCurrentTrack() ?: return

        loadCoverArt()

        textViewConductor.text = conductor
        titleTextView.text = trackTitle
        // Also sets the activity title to the track title.
        title = trackTitle

        updateNavigationButtons()

        // A cached file plays at once; the receiver is registered before the start intent so the
        // first progress broadcast is caught.
        if (FileHelper.fileExists(localMediaPath)) {
            registerTimeReceiver()
            startPlayback()
        } else {
            // Controls stay hidden until a completed download calls loadTrack again and
            // startPlayback shows them.
            setControlsVisible(false)
            playOrDownloadCurrentTrack()
        }
    }

    /**
     * @return The current Audio which should be displayed. null if out of bounds.
     */
    private fun getCurrentTrack(): Concert? {
        // Only the upper bound is checked; besides returning the concert, the call overwrites the
        // track fields read by loadTrack, createDownloadNotification and the service intents.
        if (currentIndex >= musicPlaylist.size) return null

        val currentTrack = musicPlaylist[currentIndex]
        trackId = currentTrack.objectId
        trackTitle = currentTrack.getLocalizedTitle()
        // The same path loadTrack tests for existence, so a finished download for this trackId
        // makes the next loadTrack play directly.
        localMediaPath = FileHelper.getTempAudioFilePath(this, trackId)
        conductor = currentTrack.composer
        imageUrl = currentTrack.imageUrl

        return currentTrack
    }

    private fun hasNextTrack(): Boolean {
        // Example: with three tracks, index 1 has a next track and index 2 does not.
        return currentIndex < musicPlaylist.size - 1
    }

    private fun hasPreviousTrack(): Boolean {
        return currentIndex > 0
    }

    /**
     * Stops the playback if it is currently playing and finishes the activity.
     */
    private fun stopPlaybackAndExit() {
        // When not playing, the receiver stays registered and teardown is left to onDestroy.
        if (!isPlaying) {
            // direct finish when not playing
            finish()
            return
        }

        try {
            // If unregistering throws, the catch only logs and finish is skipped, leaving the
            // activity open.
            unregisterReceiver(trackReceiver)
            stopAudioService()
            finish()
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "onDestroy: IllegalArgumentException")
        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
        }
    }

    /**
     * Registers the [TimeChangedReceiver] that handles
     * the time information from the [AudioService]
     */
    private fun registerTimeReceiver() {
        // The null check keeps later tracks from registering a second receiver, since loadTrack
        // runs once per track.
        if (trackReceiver == null) {
            trackReceiver = TimeChangedReceiver()
            val intentFilter = IntentFilter(timeChangedAction)
            registerReceiver(trackReceiver, intentFilter)
        }
    }

    /**
     * Advances to the next track
     */
    private fun advanceIndex(): Int = currentIndex++

    /**
     * Returns to the previous track
     */
    private fun retreatIndex():Int = currentIndex--

    private fun setControlsVisible(visible: Boolean) {
        // GONE also removes the views from layout, not just from sight.
        val visibility: Int = if (visible) View.VISIBLE else View.GONE
        buttonPlayPause.visibility = visibility
        buttonPlayNext.visibility = visibility
        buttonPlayPrevious.visibility = visibility
        seekBar.visibility = visibility
        textViewProgress.visibility = visibility
        textViewDuration.visibility = visibility
    }

    /** Creates and shows the download progress notification */
    private fun createDownloadNotification(): NotificationCompat.Builder {
        // Shows a toast, then posts an ongoing notification with an empty 0 of 100 progress bar.
        Toast.makeText(applicationContext, getString(R.string.toast_download_started), Toast.LENGTH_LONG).show()
        val notificationChannels = NotificationChannels(this)
        val icon = notificationChannels.getNotificationIcon()
        val color = ContextCompat.getColor(this, R.color.cso_tint)

        // Create notification
        val builder = NotificationCompat.Builder(this, NotificationChannels.audioChannelId)
                .setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setColor(color)
                .setContentTitle(getCurrentTrack()?.composer)
                .setContentText(getString(R.string.notification_in_progress))
                .setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_SOUND)
                .setOngoing(true)
                .setProgress(100, 0, false)

        // Tapping the notification opens MainActivity, not this player.
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 means each new download notification replaces the previous one; the
        // builder is returned and handed to DownloadCacheManager.startDownload.
        manager.notify(0, builder.build())
        return builder
    }

    private fun startDownload(key: String, fileToDownload: String) {
        // Order: notification, blocking progress dialog, then the download itself.
        val notificationBuilder = createDownloadNotification()
        showDownloadProgress()
        DownloadCacheManager.getInstance().startDownload(notificationBuilder, fileToDownload, key)
    }

    private fun showDownloadProgress() {
        progressDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
        progressDialog?.setMessage(getString(R.string.downloading))
        progressDialog?.setCanceledOnTouchOutside(false)
        // Cancelling the dialog goes through onBackPressed, which cancels a running download and
        // then leaves the activity.
        progressDialog?.setOnCancelListener { onBackPressed() }
        progressDialog?.show()
    }

    private fun checkAndStartDownload(key: String, fileToDownload: String) {
        // Only one download runs at a time; while one runs, the popup's OK cancels it instead of
        // starting another.
        if (DownloadCacheManager.getInstance().isDownloading) {
            showDownloadRunningPopup()
            return
        }

        // Do we have enough space?
        if (Utils.hasEnoughFreeSpace()) {
            // Are we connected to the internet?
            if (DownloadCacheManager.getInstance().hasActiveConnection()) {
                // Are we on a wifi connection ?
                if (DownloadCacheManager.getInstance().isOnWifi) {
                    // Only a wifi connection starts the download at once; any other connection
                    // asks first through the confirm popup.
                    startDownload(key, fileToDownload)
                } else {
                    showDownloadConfirmPopup(key, fileToDownload)
                }
            } else {
                showInfoDialog(getString(R.string.error), getString(R.string.dialog_no_internet_try_again))
            }
        } else {
            showInfoDialog(getString(R.string.dialog_reminder), getString(R.string.dialog_no_sd_card_download))
        }
    }

    private fun showDownloadConfirmPopup(key: String, fileToDownload: String) {
        // Skips showing a popup on a window that is closing.
        if (isFinishing) return

        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.popup_window_alert, null)
        // The last argument makes the popup focusable so it takes touches and the back key while
        // open.
        val popupWindow = PopupWindow(layout, resources.getDimensionPixelOffset(R.dimen.popup_width),
                resources.getDimensionPixelOffset(R.dimen.popup_height), true)

        (layout.findViewById(R.id.popup_window_alert_textview_title) as TextView).text = getString(R.string.menu_information)
        (layout.findViewById(R.id.popup_window_alert_textview_content) as TextView).text = getString(R.string.dialog_no_wifi)

        val openTextView = layout.findViewById(R.id.popup_window_alert_textview_ok) as TextView
        openTextView.text = getString(R.string.ok)
        openTextView.setOnClickListener {
            // OK starts the download the user was asked about, then closes the popup.
            startDownload(key, fileToDownload)
            popupWindow.dismiss()
        }

        (layout.findViewById(R.id.popup_window_alert_textview_close) as TextView).setOnClickListener {
            popupWindow.dismiss()
        }
        // Anchored on imageView only to get a window token; Gravity.CENTER centres it on the
        // screen.
        popupWindow.showAtLocation(imageView, Gravity.CENTER, 0, 0)
    }

    private fun showDownloadRunningPopup() {
        if (isFinishing) return

        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.popup_window_alert, null)
        val popupWindow = PopupWindow(layout, resources.getDimensionPixelOffset(R.dimen.popup_width),
                resources.getDimensionPixelOffset(R.dimen.popup_height), true)

        (layout.findViewById(R.id.popup_window_alert_textview_title) as TextView).text = getString(R.string.menu_information)
        (layout.findViewById(R.id.popup_window_alert_textview_content) as TextView).text = getString(R.string.dialog_no_wifi)

        val openTextView = layout.findViewById(R.id.popup_window_alert_textview_ok) as TextView
        openTextView.text = getString(R.string.ok)
        openTextView.setOnClickListener {
            // OK here cancels the running download rather than starting a new one.
            DownloadCacheManager.getInstance().cancelDownload()
            popupWindow.dismiss()
        }

        (layout.findViewById(R.id.popup_window_alert_textview_close) as TextView).setOnClickListener {
            popupWindow.dismiss()
        }
        popupWindow.showAtLocation(imageView, Gravity.CENTER, 0, 0)
    }

    private fun resumePlayback() {
        // Sends only the media path and a COMMAND value, with no seek position, so the service
        // continues from where it stopped.
        val intent = Intent(this, AudioService::class.java)
        intent.putExtra("media", localMediaPath)
        intent.putExtra("COMMAND", 6)
        intent.action = "se.garvera.play.action.startforeground"
        startService(intent)
        buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_pause_s))
        isPlaying = true
    }

    /**
     * Carries the new position in seek_position and marks playback as running.
     */
    private fun seekPlayback(newSeekPosition: Int) {
        val intent = Intent(this, AudioService::class.java)
        intent.putExtra("COMMAND", 5)
        intent.putExtra("media", localMediaPath)
        intent.putExtra("seek_position", newSeekPosition)

        intent.action = "se.garvera.play.action.seek"

        startService(intent)
        buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_pause_s))
        isPlaying = true
    }

    /**
     * Leaves the icon and isPlaying unchanged; onStopTrackingTouch sets both after calling it.
     */
    private fun seekPausedPlayback(newSeekPosition: Int) {
        val intent = Intent(this,AudioService::class.java)
        intent.putExtra("media", localMediaPath)
        intent.putExtra("COMMAND", 4)
        intent.putExtra("seek_position", newSeekPosition)

        intent.action = "se.garvera.play.action.seek"
        startService(intent)
    }

    private fun startPlayback() {
        // Carries the full track metadata plus seekPosition, so the service can start from scratch
        // for a new track.
        val intent = Intent(this,AudioService::class.java)
        intent.putExtra("COMMAND", 1)
        intent.putExtra("id", trackId)
        intent.putExtra("media", localMediaPath)
        intent.putExtra("title", trackTitle)
        intent.putExtra("conductor", conductor)
        intent.putExtra("imageUrl", imageUrl)
        intent.putExtra("seek_position", seekPosition)
        intent.action = "se.garvera.play.action.startforeground"

        startService(intent)

        // allow seekbar controls
        setControlsVisible(true)

        // The icon is tinted with colorAccent through IconProvider, unlike the untinted icons the
        // other helpers set.
        buttonPlayPause.setImageDrawable(IconProvider().getDrawable(this@PlaylistMusicPlayerActivity, R.drawable.icon_pause_s, R.attr.colorAccent))
        isPlaying = true

        // The event name depends only on login state; no parameters are sent.
        val eventName = if (UserHelper.isLoggedIn()) "registered_play" else "anonym_play"
        firebaseAnalytics.logEvent(eventName, null)
    }

    private fun pausePlayback() {
        // Cleared before the intent is sent, so a receiver broadcast arriving meanwhile already
        // sees the paused state.
        isPlaying = false
        // Pause Audio Service
        val intent = Intent(this, AudioService::class.java)
        intent.putExtra("media", localMediaPath)
        intent.putExtra("COMMAND", 0)
        intent.action = "se.garvera.play.action.pause"

        startService(intent)
        buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_play_s))
    }

    private fun stopAudioService() {
        val intent = Intent(this, AudioService::class.java)
        intent.action = "se.garvera.play.action.stopforeground"
        // The explicit AudioService component selects which service stops.
        stopService(intent)
    }

    private fun loadCoverArt() {
        val imageResource = IconProvider().getPlaceholderResId()

        // A null or empty URL shows the placeholder directly without starting a Glide request.
        if (imageUrl == null || imageUrl!!.isEmpty()) {
            imageView.setImageDrawable(ContextCompat.getDrawable(this, imageResource))
            return
        }

        // Glide ties the request to this activity's lifecycle; DiskCacheStrategy.ALL caches both
        // the source and the transformed image.
        Glide.with(this)
                .load(imageUrl)
                .centerCrop()
                .placeholder(imageResource)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)
    }

    private fun updateNavigationButtons() {
        if (hasNextTrack()) {
            // Enabled buttons get the accent tint and disabled ones the disabled_color tint, so
            // the look matches whether clicks are accepted.
            DrawableCompat.setTint(buttonPlayNext.drawable, ContextCompat.getColor(this, IconProvider.getAttrResourceId(this, R.attr.colorAccent)))
            buttonPlayNext.isClickable = true
        } else {
            DrawableCompat.setTint(buttonPlayNext.drawable, ContextCompat.getColor(this, IconProvider.getAttrResourceId(this, R.attr.disabled_color)))
            buttonPlayNext.isClickable = false
        }

        if (hasPreviousTrack()) {
            DrawableCompat.setTint(buttonPlayPrevious.drawable, ContextCompat.getColor(this, IconProvider.getAttrResourceId(this, R.attr.colorAccent)))
            buttonPlayPrevious.isClickable = true
        } else {
            DrawableCompat.setTint(buttonPlayPrevious.drawable, ContextCompat.getColor(this, IconProvider.getAttrResourceId(this, R.attr.disabled_color)))
            buttonPlayPrevious.isClickable = false
        }
    }

    /**
     * Check if the track is already downloaded, download
     * it or start playing.
     */
    private fun playOrDownloadCurrentTrack() {
        // Free space is checked before the track; a concert with a null remoteFilePathSound does
        // nothing further, leaving the controls hidden.
        if (Utils.hasEnoughFreeSpace()) {
            val track = getCurrentTrack()

            if(track == null) {
                showToast(getString(R.string.error_wrong_data))
                return
            }

            val remoteUrl = track.remoteFilePathSound
            // The download key is the object id with "tmp_audio" appended.
            val localMediaName = track.objectId + "tmp_audio"

            if (remoteUrl != null) {
                checkAndStartDownload(localMediaName, remoteUrl)
                Log.d(TAG, "download and play temp audio")
            }
        } else {
            showInfoDialog(getString(R.string.dialog_reminder), getString(R.string.dialog_no_sd_card))
        }
    }

    /**
     * Required by DownloadCacheManager.DownloadCallback; returns this activity itself.
     */
    override fun getActivity(): PlaylistMusicPlayerActivity {
        return this
    }

    override fun onBackPressed() {
        // A running download is cancelled before the default back handling closes the activity.
        if (DownloadCacheManager.getInstance().isDownloading) DownloadCacheManager.getInstance().cancelDownload()
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back runs stopPlaybackAndExit and then still falls through to the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopPlaybackAndExit()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * get called after download complete to play the track
     */
    override fun onDownloadComplete(resultCode: Int?) {
        // The download callback can arrive after the activity is destroyed, when its views and
        // dialogs must not be touched.
        if (isDestroyed) return

        progressDialog?.dismiss()

        // Result 1 counts as success; loadTrack runs again and now finds the file, so playback
        // starts.
        if (resultCode != null && resultCode == 1) {
            // loadTrack playback after download is complete
            loadTrack()
        } else {
            handleDownloadError(resultCode)
        }
    }

    fun handleDownloadError(resultCode: Int?) {
        // Result 2 shows the low storage dialog and 4 the interrupted dialog; null or any other
        // code shows nothing.
        if (resultCode != null) {
            if (resultCode == 2) {
                showInfoDialog(getString(R.string.error), getString(R.string.dialog_low_storage))
            } else if (resultCode == 4) {
                showInfoDialog(getString(R.string.error), getString(R.string.dialog_download_interrupted))
            }
        }
    }

    private fun showInfoDialog(title: String, message: String) {
        // Skips the alert while the activity is finishing, since there is no window left to show
        // it on.
        if (!isFinishing) {
            Utils.showPopupAlert(this, title, message, imageView)
        }
    }

    fun showToast(message: String) {
        // A long toast on the activity context, used for missing track data.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

}
