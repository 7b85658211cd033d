/*
 * Plays one local video file with ExoPlayer. onCreate builds the player, binds it to the layout's
 * local player view and starts the file at once; onStop pauses it and onDestroy releases it.
 * Playback errors appear as a long toast.
 */
package se.garvera.play.ui.player;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;

import se.kh.play.R;

/**
 * Plays a downloaded video file, given by its local path in the "media" extra.
 */
public class OfflineVideoPlayerActivity extends AppCompatActivity implements Player.Listener {

    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayer);
        // The layout also has a cast area, and hiding it leaves only the local player on screen.
        findViewById(R.id.exoCastContainer).setVisibility(View.GONE);

        String path = getIntent().getStringExtra("media");

        player = new ExoPlayer.Builder(this).build();
        player.addListener(this);
        PlayerView playerView = findViewById(R.id.exoLocalPlayerView);
        playerView.setPlayer(player);

        // The extra is a file-system path, so it is wrapped as a file: URI before ExoPlayer loads
        // it.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(path))));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pausing keeps the loaded item and position for a return to the screen; the player is
        // released only in onDestroy.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
