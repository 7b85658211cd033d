package se.garvera.play.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import se.garvera.play.TestSupport;
import se.garvera.play.ui.category.PlaylistsTest;
import se.kh.play.R;

/** Issue 7, J20: the playlist video player starts at the chosen concert and goes on to the next. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp") // all the playlist's cards on screen
public class PlaylistPlayerTest {

    @Test
    public void tappedConcertPlaysAndTheNextFollowsAtItsEnd() throws Exception {
        Activity page = PlaylistsTest.openPlaylist(PlaylistsTest.openPlaylists(null, null), "FREE FAVOURITES");
        ((RecyclerView) page.findViewById(R.id.activity_playlist_detail_reyclerview)).getChildAt(1).performClick();
        Activity video = TestSupport.next(page);
        Player player = ((PlayerView) video.findViewById(R.id.exoLocalPlayerView)).getPlayer();
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertEquals("String Quartet in D major", video.getTitle().toString());

        // At the default streaming quality (2) the HD stream plays.
        assertEquals("http://127.0.0.1:1337/media/video-hd.mp4",
                player.getCurrentMediaItem().localConfiguration.uri.toString());

        // The clock runs on while ExoPlayer loads and plays the 3 s file on its own threads.
        for (int i = 0; i < 300 && player.getCurrentMediaItemIndex() == 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNull(player.getPlayerError());
        assertEquals(2, player.getCurrentMediaItemIndex());
        assertEquals("Meet the conductor", video.getTitle().toString());
    }
}
