/*
 * Robolectric tests for live concerts. livePage() opens ConcertDetailActivity with the list's
 * extras and waits for its title. The tests check the countdown before the start, then the cast
 * button and the cast player once the event has started, and finally how VimeoLiveActivity
 * replaces and releases its ExoPlayer. It uses ConcertPageTest's per-test process rule and its
 * main(), start() and text() helpers, so each test runs in a fresh process on Wi-Fi. The live
 * player is also started on its own with just an EXTRA_VIMEO_ID.
 */
package se.garvera.play.ui.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.sampleId;
import static se.garvera.play.TestSupport.waitFor;
import static se.garvera.play.ui.concert.ConcertPageTest.start;
import static se.garvera.play.ui.concert.ConcertPageTest.text;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.gms.cast.framework.CastContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import se.garvera.play.CastDialogFactory;
import se.garvera.play.ui.player.vimeo.VimeoLiveActivity;
import se.garvera.play.util2.PreferenceHelper;
import se.kh.play.R;

/**
 * Issue 5, J7, J11 and J12 for live events. The khplay concert list leaves live concerts out, so their page is
 * started with the extras the list sends; it finds the concert in the local datastore the list's fetch filled.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveEventTest {

    /**
     * The same before and after steps as ConcertPageTest: a fresh process on Wi-Fi, then logout.
     */
    @Rule
    public final ExternalResource process = ConcertPageTest.newProcess();

    static ActivityController<? extends Activity> livePage(String key) {
        // main() is called so the list's fetch has run; the screen itself serves only as the
        // intent's context and for its strings and preferences.
        Activity main = ConcertPageTest.main();
        String id = sampleId("concerts", key);
        // The image URL extra comes from the preference stored under the concert's id.
        Intent intent = new Intent(main, ConcertDetailActivity.class).putExtra("key", id)
                .putExtra("title", main.getString(R.string.menu_concerts))
                .putExtra("image_url", PreferenceHelper.getUrlFromPreference(main, id));
        ActivityController<? extends Activity> page = start(intent);
        // The title is filled only after the concert is read, so the wait ends once it is
        // non-empty.
        waitFor("the live concert", () -> !text(page.get(), R.id.activity_concert_detail_textview_title).isEmpty());
        return page;
    }

    @Test
    public void liveEventBeforeItsStartShowsTheCountdown() {
        ActivityController<? extends Activity> controller = livePage("liveFuture");
        Activity page = controller.get();

        assertEquals("LIVE: EVENING SYMPHONY", text(page, R.id.activity_concert_detail_textview_title));
        // A two-hour event shows as "2 h" instead of minutes.
        assertEquals("2 h, Symphony", text(page, R.id.media_duration));
        assertEquals(View.VISIBLE, page.findViewById(R.id.live_banner).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.media_overlay).getVisibility());
        // The regex checks only the hh:mm:ss shape, since the value depends on the clock.
        waitFor("the countdown", () -> text(page, R.id.media_countdown).matches("Starts in \\d\\d:\\d\\d:\\d\\d"));

        // The live service itself answers 10008 for the event until it starts.
        Activity player = start(new Intent(page, VimeoLiveActivity.class).putExtra(VimeoLiveActivity.EXTRA_VIMEO_ID, "1001")).get();
        // The refusal reaches the user as a toast with the not_started_concert text.
        waitFor("the message", () -> page.getString(R.string.not_started_concert).equals(ShadowToast.getTextOfLatestToast()));
        // With no cast session, the cast container stays hidden.
        assertEquals(View.GONE, player.findViewById(R.id.exoCastContainer).getVisibility());

        controller.pause().stop().destroy(); // leaving the page ends its countdown
        // The wait holds until the activity's countdownThread has ended, so the thread does not
        // outlive the page.
        waitFor("the countdown to end", () -> !((ConcertDetailActivity) page).countdownThread.isAlive());
    }

    @Test
    public void startedLiveEventPlaysTheStandInsUrlOnTheCastPlayer() {
        Activity page = livePage("liveStarted").get();
        // Once the event has started the overlay goes, as on an ordinary concert page.
        waitFor("the overlay to go", () -> page.findViewById(R.id.media_overlay).getVisibility() == View.GONE);
        Menu menu = shadowOf(page).getOptionsMenu();
        MediaRouteButton castButton = (MediaRouteButton) menu.findItem(R.id.media_route_menu_item).getActionView();
        assertTrue(castButton.getDialogFactory() instanceof CastDialogFactory);

        // The cast session is started before the click, so the player built from the intent shows
        // its cast view.
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).startSession();
        page.findViewById(R.id.media_playbutton).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        // The started event's page passes its own live id, 1002, to the player.
        assertEquals("1002", intent.getStringExtra(VimeoLiveActivity.EXTRA_VIMEO_ID));
        Activity player = start(intent).get();

        Player cast = ((PlayerControlView) player.findViewById(R.id.exoCastPlayerView)).getPlayer();
        // The cast player gets its media item asynchronously.
        waitFor("the live stream", () -> cast.getCurrentMediaItem() != null);
        assertEquals("http://127.0.0.1:1337/media/live.m3u8", cast.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.exoCastContainer).getVisibility());
    }

    @Test
    public void anExpiredStreamUrlIsFetchedAgainForANewPlayerAndAScreenRotationReleasesIt() {
        // Started straight from the application context, with no detail page in front.
        ActivityController<? extends Activity> screen = start(new Intent(RuntimeEnvironment.getApplication(),
                VimeoLiveActivity.class).putExtra(VimeoLiveActivity.EXTRA_VIMEO_ID, "1002"));
        Activity player = screen.get();
        PlayerView view = player.findViewById(R.id.exoLocalPlayerView);
        waitFor("the local player", () -> view.getPlayer() != null);
        // Kept so the player's identity can be compared after the error.
        ExoPlayer first = (ExoPlayer) view.getPlayer();

        // The stream's server refuses the expired URL with HTTP 403.
        ((VimeoLiveActivity) player).onPlayerError(ExoPlaybackException.createForSource(
                new HttpDataSource.InvalidResponseCodeException(403, "Forbidden", null, Collections.emptyMap(),
                        new DataSpec(Uri.parse("http://127.0.0.1:1337/media/live.m3u8")), new byte[0]),
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
        // The activity answers the 403 by building a new player, so the wait is for a different
        // instance in the view.
        waitFor("a new player", () -> view.getPlayer() != first);
        // The old player's playback thread must end, showing it was released and not just dropped.
        waitFor("the old player released", () -> !first.getPlaybackLooper().getThread().isAlive());

        ExoPlayer second = (ExoPlayer) view.getPlayer();
        // recreate() destroys and rebuilds the activity as a rotation does; the second player's
        // thread then ends with the old screen.
        screen.recreate();
        waitFor("the player released with its screen", () -> !second.getPlaybackLooper().getThread().isAlive());
    }
}
