/*
 * Foreground audio player driven by start intents. onStartCommand posts a notification that
 * reopens MusicPlayerActivity with the same extras, then handleCommand reads the integer COMMAND
 * extra to pause, seek, resume or load a media URL. One MediaPlayer is created in onCreate for the
 * service's lifetime, and seekPosition carries the playback position between commands. After
 * preparation a Timer broadcasts position and duration every second. onCompletion sets a flag that
 * makes those broadcasts report -1 and rewinds the stored position. A stop-foreground action
 * removes the notification and stops the service, and onDestroy releases the player and cancels
 * the timer.
 */
package se.garvera.play.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import se.garvera.play.service.push.NotificationChannels;
import se.garvera.play.ui.player.MusicPlayerActivity;
import se.kh.play.R;

public class AudioService extends IntentService implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "AudioService";
    MediaPlayer mediaPlayer;
    //To know where the track is playing
    private int seekPosition;
    /**
     * Timer, intent and bundle are reused for every progress broadcast; the timer is replaced each
     * time media is prepared.
     */
    private Timer progressTimer = null;
    private Intent progressIntent = null;
    private Bundle progressExtras = null;
    /**
     * Set by onCompletion and cleared by every command except pause.
     */
    private boolean playbackCompleted = false;

    private String title;
    private String conductor;
    private String reserved1;
    private String reserved2;
    private String mediaUri;

    public AudioService(String name) {
        super(name);
    }

    public AudioService() {
        super("AService");
    }

    /**
     * Copies all extras of the command, so the activity opened from the notification sees the same
     * title, media and command values. SINGLE_TOP reuses an activity instance already on top.
     */
    private Intent createPlayerIntent(Intent intent) {
        Intent notificationIntent = new Intent(this, MusicPlayerActivity.class);
        notificationIntent.putExtras(intent);
        notificationIntent.setAction("se.garvera.play.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        return notificationIntent;
    }

    private Notification buildNotification(Intent intent) {
        Intent notificationIntent = createPlayerIntent(intent);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new command replaces the extras of the
        // pending intent issued before.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Context context = getApplicationContext();

        int icon = new NotificationChannels(context).getNotificationIcon();

        String title = intent.getStringExtra("title");
        String conductor = intent.getStringExtra("conductor");
        int color = ContextCompat.getColor(context, R.color.cso_tint);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "Audio")
                        .setContentTitle(getApplicationInfo().loadLabel(getPackageManager())
                                .toString())
                        .setContentTitle(title)
                        .setContentText(conductor)
                        .setSmallIcon(icon)
                        .setColor(color)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        return builder.build();
    }

    /**
     * Executes the player command carried by the intent.
     * @param intent the command and its extras
     * @return false if playback of the given media was started, true otherwise
     */
    private boolean handleCommand(Intent intent) {
        // Commands without a COMMAND extra default to 1, which falls through to the load-and-play
        // path.
        int action = intent.getIntExtra("COMMAND", 1);
        String url = intent.getStringExtra("media");

        if (mediaPlayer == null) {
            Log.d(TAG, "null player");
            return true;
        }

        // 0 pauses and remembers the position, so a later 2, 6 or load command continues from it.
        if (action == 0) {
            pausePlayback();
            seekPosition = mediaPlayer.getCurrentPosition();
            return true;
        } else if (action == 4) {
            seekPosition = intent.getIntExtra("seek_position", 0);
            playbackCompleted = false;
            mediaPlayer.seekTo(seekPosition);
            return true;
        } else if (action == 2) {
            playbackCompleted = false;
            mediaPlayer.seekTo(seekPosition);
            return true;
        } else if (action == 6) {
            playbackCompleted = false;
            mediaPlayer.seekTo(seekPosition);
            mediaPlayer.start();
            return true;
        }

        // Any other code loads media: a playing track is stopped first, and without a media extra
        // the command ends after that stop.
        playbackCompleted = false;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (url == null) {
            return true;
        }

        try {
            // reset brings the player back to its idle state, so setDataSource is allowed whatever
            // state the previous track left; prepare blocks until the source is ready.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        // 5 starts the new media at seek_position. Every other load code starts at the remembered
        // seekPosition, which is 0 after a completed track was rewound.
        if (action == 5) {
            seekPosition = intent.getIntExtra("seek_position", 0);
        }

        mediaPlayer.seekTo(seekPosition);
        mediaPlayer.start();

        if (!mediaPlayer.isLooping()) {
            Log.d(TAG, "Audio is not looping");
        }

        return false;
    }

    /**
     * The timer created here is not scheduled; startProgressTimer cancels it and replaces it.
     */
    private void initProgressState() {
        progressTimer = new Timer();
        progressIntent = new Intent();
        progressExtras = new Bundle();
    }

    //Restarts the timer that broadcasts the playback progress every second
    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
            Log.d(TAG, "Create a new timer");
        } else {
            // A cancelled Timer cannot be scheduled again, so a fresh one replaces it. Cancelling
            // also ends the previous track's broadcasts.
            progressTimer.cancel();
            progressTimer = new Timer();
        }
        // The first update runs after 10 ms and then every 1000 ms on the timer's own thread.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendProgressUpdate();
            }
        }, 10, 1000);
    }

    //Send playback time info to the player-activity
    private void sendProgressUpdate() {
        if (mediaPlayer != null) {
            try {
                int position = mediaPlayer.getCurrentPosition();
                // After completion the broadcast reports -1 instead of the position, and
                // seekPosition becomes 0 so the next resume or load starts from the beginning. The
                // flag stays set until the next command, so -1 repeats every second.
                if (playbackCompleted) {
                    position = -1;
                    //restart the playback
                    seekPosition = 0;
                }

                progressExtras.putInt("CURRENT_POSITION", position);
                // getDuration reports milliseconds.
                progressExtras.putInt("DURATION_IN_SECONDS",
                        mediaPlayer.getDuration());

                progressIntent.setAction(MusicPlayerActivity.PROGRESS_UPDATE_ACTION);
                progressIntent.putExtras(progressExtras);

                sendBroadcast(progressIntent);
            } catch (IllegalStateException e) {
                Log.d(TAG, "Illegal State. Restart.");
            }
        }
    }

    public void pausePlayback() {
        mediaPlayer.pause();
    }

    public void stopPlayback() {
        mediaPlayer.stop();
        mediaPlayer.release();
        progressTimer.cancel();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playbackCompleted = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        // The progress objects must exist before the prepared listener can start the timer.
        initProgressState();
        //Start the timer just after MediaPlayer prepared the music
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                startProgressTimer();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may restart the service with a null intent; such starts,
        // and intents without an action, are ignored.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        if (intent.getAction().equals("se.garvera.play.action.stopforeground")) {
            Log.i(TAG, "Received Stop Foreground Intent");
            stopForeground(true);
            stopSelf();
        } else {
            // Going foreground before handling the command keeps playback in a foreground service.
            // Reusing the same id makes each command replace the previous notification.
            startForeground(101, buildNotification(intent));
            handleCommand(intent);
        }
        // will be restarted if service is killed
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop() is only valid once media is prepared; release() is valid in any state.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        // The player is released unconditionally, while the timer is cancelled only if it exists.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }
}
