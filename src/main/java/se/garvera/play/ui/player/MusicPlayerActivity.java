package se.garvera.play.ui.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import se.garvera.play.service.AudioService;
import se.garvera.play.util2.IconProvider;
import se.garvera.play.util2.Utils;
import se.kh.play.R;

/**
 * Plays one local audio file of a concert through AudioService and shows its progress from the
 * service's broadcasts. Extras: "id", "media" (local path), "title", "conductor", "duration"
 * (minutes) and "imageUrl". The AudioService notification opens it again with action
 * ACTION_MAIN and the extras of the last command, which then only shows the running playback.
 */
public class MusicPlayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Action of AudioService's progress broadcasts. PlaylistMusicPlayerActivity listens for the
     * same value under the name timeChangedAction.
     */
    public static final String PROGRESS_UPDATE_ACTION = "se.garvera.play.TIME_CHANGED_ACTION";

    private static final String ACTION_MAIN = "se.garvera.play.action.main";
    // Carried by every command, so the notification's intent tells whether playback was running.
    private static final String KEY_PLAYING = "playing";

    private String id;
    private String mediaPath;
    private String title;
    private String conductor;
    private String imageUrl;
    private int durationMinutes;

    private TextView progressView;
    private TextView durationView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;

    private boolean isPlaying;
    private boolean isSeeking;
    // Duration in milliseconds, from the service's broadcasts.
    private int duration;
    private ProgressReceiver progressReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicplayer);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        mediaPath = intent.getStringExtra("media");
        title = intent.getStringExtra("title");
        conductor = intent.getStringExtra("conductor");
        imageUrl = intent.getStringExtra("imageUrl");
        durationMinutes = intent.getIntExtra("duration", 0);

        ImageView coverArt = findViewById(R.id.activity_music_player_coverart);
        TextView titleView = findViewById(R.id.activity_music_player_title);
        TextView conductorView = findViewById(R.id.activity_music_player_conductor);
        progressView = findViewById(R.id.player_control_textView_progress);
        durationView = findViewById(R.id.player_control_textView_duration);
        seekBar = findViewById(R.id.player_control_seekbar);
        playPauseButton = findViewById(R.id.player_control_button_start_pause);

        // A single track: no previous or next.
        findViewById(R.id.player_control_button_previous).setVisibility(View.GONE);
        findViewById(R.id.player_control_button_next).setVisibility(View.GONE);

        setTitle(title);
        titleView.setText(title);
        conductorView.setText(conductor);
        progressView.setText(Utils.formatDuration(0));
        // The concert's duration in minutes stands until the service reports the real one.
        durationView.setText(durationMinutes > 0 ? Utils.formatDuration(durationMinutes * 60 * 1000) : "");

        int placeholder = new IconProvider().getPlaceholderResId();
        if (imageUrl == null || imageUrl.isEmpty()) {
            coverArt.setImageResource(placeholder);
        } else {
            Glide.with(this)
                    .load(imageUrl)
                    .centerCrop()
                    .placeholder(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverArt);
        }

        playPauseButton.setOnClickListener(this);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        progressReceiver = new ProgressReceiver();
        IntentFilter filter = new IntentFilter(PROGRESS_UPDATE_ACTION);
        registerReceiver(progressReceiver, filter);

        if (savedInstanceState != null) {
            // Recreated (for example after rotation) while the service kept playing.
            setPlaying(savedInstanceState.getBoolean(KEY_PLAYING));
        } else if (ACTION_MAIN.equals(intent.getAction())) {
            // Opened from the playback notification: the service is already running.
            setPlaying(intent.getBooleanExtra(KEY_PLAYING, true));
        } else {
            startPlayback();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_PLAYING, isPlaying);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(progressReceiver);
        // Leaving the player ends playback; a configuration change does not.
        if (isFinishing()) {
            stopService(new Intent(this, AudioService.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.player_control_button_start_pause) {
            if (isPlaying) {
                setPlaying(false);
                sendCommand("se.garvera.play.action.pause", 0, 0);
            } else {
                // 6 seeks to the service's saved position (0 after the end) and starts.
                setPlaying(true);
                sendCommand("se.garvera.play.action.startforeground", 6, 0);
            }
        }
    }

    /** Loads the file in the service and plays it from the beginning. */
    private void startPlayback() {
        setPlaying(true);
        sendCommand("se.garvera.play.action.startforeground", 5, 0);
    }

    /**
     * Sends a command to AudioService. Every command carries the track's extras, since the
     * service rebuilds its notification (and the intent that reopens this screen) from each one.
     */
    private void sendCommand(String action, int command, int seekPosition) {
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction(action);
        intent.putExtra("COMMAND", command);
        intent.putExtra("seek_position", seekPosition);
        intent.putExtra("id", id);
        intent.putExtra("media", mediaPath);
        intent.putExtra("title", title);
        intent.putExtra("conductor", conductor);
        intent.putExtra("duration", durationMinutes);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra(KEY_PLAYING, isPlaying);
        startService(intent);
    }

    private void setPlaying(boolean playing) {
        isPlaying = playing;
        playPauseButton.setImageDrawable(ContextCompat.getDrawable(this,
                playing ? R.drawable.icon_pause_s : R.drawable.icon_play_s));
    }

    /** The bar works in percent of the duration; releasing it seeks there (4 keeps the play state). */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                progressView.setText(Utils.formatDuration((int) ((long) progress * duration / 100)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            isSeeking = false;
            int position = (int) ((long) bar.getProgress() * duration / 100);
            sendCommand("se.garvera.play.action.seek", 4, position);
        }
    }

    /**
     * Receives AudioService's progress every second: "CURRENT_POSITION" (ms, -1 once the track
     * has ended) and "DURATION_IN_SECONDS" (in fact ms).
     */
    private class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("CURRENT_POSITION", 0);
            duration = intent.getIntExtra("DURATION_IN_SECONDS", 0);
            if (duration > 0) {
                durationView.setText(Utils.formatDuration(duration));
            }
            if (position == -1) {
                // Ended: back to the start, ready to play again.
                if (isPlaying) {
                    setPlaying(false);
                }
                seekBar.setProgress(0);
                progressView.setText(Utils.formatDuration(0));
            } else if (!isSeeking) {
                progressView.setText(Utils.formatDuration(position));
                if (duration > 0) {
                    seekBar.setProgress((int) ((long) position * 100 / duration));
                }
            }
        }
    }
}
