/*
 * Builds a queue of the playlist's concerts that have any video stream and plays it in ExoPlayer
 * from the chosen index, and the player moves through the queue by itself. onCreate filters the
 * concerts with getStreamUrl into the videos list, picks each item's URL from the streaming
 * quality setting and hands the whole list to the player. onMediaItemTransition then maps the
 * player's current index back into the same list, so videos and the player's items must stay in
 * the same order. The player stays null when onCreate leaves early, which is why onStop and
 * onDestroy check it.
 */
package se.garvera.play.ui.player;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.model.Concert;
import se.garvera.play.model.Festival;
import se.garvera.play.util2.AppState;
import se.kh.play.R;

/**
 * Plays the videos of a playlist in order. Extras: "key" (playlist id) and "trackId" (index among
 * the playlist's concerts that have a video stream, the list PlaylistDetailActivity shows in video
 * mode). At the end of one video the player moves on to the next.
 */
public class PlaylistPlayerActivity extends AppCompatActivity implements Player.Listener {

    private ExoPlayer player;
    /**
     * Concerts in queue order; index i here is media item i in the player.
     */
    private final List<Concert> videos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayer);
        findViewById(R.id.exoCastContainer).setVisibility(View.GONE);

        Festival playlist = AppState.getInstance().findFestivalById(getIntent().getStringExtra("key"));
        if (playlist != null && playlist.getConcerts() != null) {
            for (Concert concert : playlist.getConcerts()) {
                if (getStreamUrl(concert) != null) {
                    videos.add(concert);
                }
            }
        }
        // The index counts only concerts with video, so if a playlist's second concert has none,
        // trackId 1 means its third concert. An empty list rejects every index, including the
        // default 0.
        int trackId = getIntent().getIntExtra("trackId", 0);
        if (trackId < 0 || trackId >= videos.size()) {
            Toast.makeText(this, R.string.error_wrong_data, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        int quality = AppState.getInstance().getStreamingQuality(this);
        List<MediaItem> items = new ArrayList<>();
        for (Concert concert : videos) {
            // Quality 2 takes the HD stream when the concert has one. Any other value, or a
            // concert without HD, falls back to getStreamUrl's SD, plain, HD order, which is never
            // null here because the list was filtered by it.
            String url = quality == 2 && !isEmpty(concert.getHdVideoStreamUrl())
                    ? concert.getHdVideoStreamUrl() : getStreamUrl(concert);
            items.add(new MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(concert.getLocalizedTitle())
                            .setSubtitle(concert.getLocalizedComposer())
                            .build())
                    .build());
        }

        player = new ExoPlayer.Builder(this).build();
        player.addListener(this);
        PlayerView playerView = findViewById(R.id.exoLocalPlayerView);
        playerView.setPlayer(player);

        // Starts at item trackId, at position 0 ms.
        player.setMediaItems(items, trackId, 0);
        player.setPlayWhenReady(true);
        player.prepare();
        setTitle(videos.get(trackId).getLocalizedTitle());
    }

    /** SD stream first, then the plain stream, then HD; null if the concert has no video. */
    private static String getStreamUrl(Concert concert) {
        if (!isEmpty(concert.getSdVideoStreamUrl())) {
            return concert.getSdVideoStreamUrl();
        }
        if (!isEmpty(concert.getVideoStreamUrl())) {
            return concert.getVideoStreamUrl();
        }
        if (!isEmpty(concert.getHdVideoStreamUrl())) {
            return concert.getHdVideoStreamUrl();
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The screen's title follows the video that plays. */
    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // The player's current index, not the passed item, selects the concert, which relies on
        // the one-to-one order with videos.
        setTitle(videos.get(player.getCurrentMediaItemIndex()).getLocalizedTitle());
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }
}
