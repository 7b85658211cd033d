package se.garvera.play.ui.player;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import se.garvera.play.ui.player.vimeo.ExoCastPlayer;
import se.garvera.play.ui.player.vimeo.VideoType;
import se.garvera.play.util2.IconProvider;
import se.garvera.play.util2.MovieDetails;
import se.kh.play.R;

/**
 * Streams a concert video given as a MovieDetails bundle in the "media" extra. ExoCastPlayer plays
 * it on this device, or on the Cast device while a cast session is connected; the cover art and
 * the cast controls show while casting. "shouldStart" starts playback at once; otherwise the
 * player waits for its play button.
 */
public class LocalPlayerActivity extends AppCompatActivity implements CastStateListener {

    private ExoCastPlayer exoCastPlayer;
    private CastContext castContext;
    private View castContainer;
    private PlayerView localPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayer);

        localPlayerView = findViewById(R.id.exoLocalPlayerView);
        PlayerControlView castPlayerView = findViewById(R.id.exoCastPlayerView);
        castContainer = findViewById(R.id.exoCastContainer);
        ImageView coverArt = findViewById(R.id.exoCoverArt);
        // Target of the concert page's shared-element transition.
        ViewCompat.setTransitionName(coverArt, getString(R.string.transition_image));

        MovieDetails movieDetails = MovieDetails.fromBundle(getIntent().getBundleExtra("media"));
        if (movieDetails == null || movieDetails.getMovieUrls() == null || movieDetails.getMovieUrls().isEmpty()) {
            Toast.makeText(this, R.string.error_wrong_data, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(movieDetails.getTitle());

        String image = movieDetails.getImage(0);
        if (image != null && !image.isEmpty()) {
            Glide.with(this)
                    .load(image)
                    .centerCrop()
                    .placeholder(new IconProvider().getPlaceholderResId())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverArt);
        }

        String url = movieDetails.getMovieUrls();
        VideoType type = url.contains(".m3u8") ? VideoType.HLS : VideoType.PROGRESSIVE;

        castContext = CastContext.getSharedInstance(this);
        onCastStateChanged(castContext.getCastState());
        castContext.addCastStateListener(this);

        exoCastPlayer = new ExoCastPlayer(localPlayerView, castPlayerView, this, castContext, url, type);

        if (getIntent().getBooleanExtra("shouldStart", false)) {
            Player player = castContext.getCastState() == CastState.CONNECTED
                    ? castPlayerView.getPlayer() : localPlayerView.getPlayer();
            player.setPlayWhenReady(true);
        }
    }

    /** The cast controls and cover art show only while a cast session is connected. */
    @Override
    public void onCastStateChanged(int newState) {
        castContainer.setVisibility(newState == CastState.CONNECTED ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (exoCastPlayer != null && exoCastPlayer.handleKeyEvent(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only this device's playback pauses; a Cast device goes on playing.
        if (localPlayerView.getPlayer() != null) {
            localPlayerView.getPlayer().setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exoCastPlayer != null) {
            castContext.removeCastStateListener(this);
            exoCastPlayer.release();
        }
    }
}
