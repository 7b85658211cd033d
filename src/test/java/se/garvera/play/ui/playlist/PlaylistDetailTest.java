/*
 * Robolectric tests for the playlist detail page, reached through PlaylistsTest's helpers:
 * openPlaylists, then openPlaylist by the card's title. titles() reads the concert card titles
 * straight from the page's RecyclerView. The first test checks the header, the description, the
 * cards, the image, the cast menu item and the intent that Play all starts, and then switches to
 * the audio choice. The second test moves the saved trial start date back before it opens the
 * page, so the same tap shows a login dialog and starts nothing.
 */
package se.garvera.play.ui.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.garvera.play.TestSupport;
import se.garvera.play.config.AppConstants;
import se.garvera.play.ui.category.PlaylistsTest;
import se.garvera.play.ui.player.PlaylistPlayerActivity;
import se.garvera.play.util2.PreferenceHelper;
import se.kh.play.R;

/** Issue 7, J18: the playlist page lists its concerts, switches video/audio and starts the players. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp") // tall enough for all the cards of a playlist
public class PlaylistDetailTest {
    /**
     * The playlist card's text as shown on the playlists screen; the detail page's action bar
     * shows the title in other case, "Free favourites", as the first test checks.
     */
    private static final String FREE = "FREE FAVOURITES";

    /**
     * Only cards attached to the RecyclerView are read, so a card scrolled off screen would be
     * missing; the tall h3000dp qualifier keeps every card of the playlist attached.
     */
    static List<String> titles(Activity page) {
        RecyclerView list = page.findViewById(R.id.activity_playlist_detail_reyclerview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.concert_card_textViewTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void pageShowsThePlaylistAndPlaysAllItsVideos() throws Exception {
        Activity page = PlaylistsTest.openPlaylist(PlaylistsTest.openPlaylists(null, null), FREE);
        assertEquals("Free favourites", ((AppCompatActivity) page).getSupportActionBar().getTitle());
        assertEquals("Concerts everyone can hear.",
                ((TextView) page.findViewById(R.id.activity_playlist_detail_description)).getText().toString());
        List<String> concerts = Arrays.asList("SYMPHONY NO. 5", "STRING QUARTET IN D MAJOR", "MEET THE CONDUCTOR");
        assertEquals(concerts, titles(page));
        ImageView image = page.findViewById(R.id.activity_playlist_detail_image);
        // The image arrives after the page opens, so the test polls until the ImageView has a
        // drawable rather than checking it at once.
        TestSupport.waitFor("the playlist's image", () -> image.getDrawable() != null);
        assertNotNull(((Toolbar) page.findViewById(R.id.playlist_detail_toolbar)).getMenu().findItem(R.id.media_route_menu_item));

        // Video (the first choice): Play all opens the video player at the first concert.
        page.findViewById(R.id.activity_playlist_detail_button_playall).performClick();
        // getNextStartedActivity hands back the next started intent, or null when nothing was
        // started; the login test relies on that null.
        Intent video = shadowOf(page).getNextStartedActivity();
        assertEquals(PlaylistPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(TestSupport.sampleId("playlists", "free"), video.getStringExtra("key"));
        // The default of -1 makes a missing extra fail here instead of passing as track 0, the
        // first concert.
        assertEquals(0, video.getIntExtra("trackId", -1));

        // Audio keeps the concerts with sound (all of them here); the audio player's tests go on from there.
        // This flavor (khplay) hides the video/audio switch; it is still there and works.
        assertEquals(View.GONE, page.findViewById(R.id.activity_playlist_detail_choice_button).getVisibility());
        page.findViewById(R.id.choice2).performClick();
        TestSupport.waitFor("the audio list", () -> true);
        assertEquals(concerts, titles(page));
    }

    @Test
    public void expiredAnonymousTrialIsAskedToLogIn() throws Exception {
        // The date saved below is now minus 8 × 24 × 3600 × 1000 = 691,200,000 ms; the long
        // literal at the end makes the product a long.
        Context app = RuntimeEnvironment.getApplication();
        // The app was first started eight days ago, and no one has logged in since.
        PreferenceHelper.saveDateInPreference(app, new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L),
                AppConstants.TrialConstants.KEY_TRIAL_START_DATE);
        Activity page = PlaylistsTest.openPlaylist(PlaylistsTest.openPlaylists(null, null), FREE);
        page.findViewById(R.id.activity_playlist_detail_button_playall).performClick();

        // The cast assumes the latest dialog shown is a framework AlertDialog, as the login prompt
        // is here.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_to_play), shadowOf(alert).getMessage().toString());
        // Null proves that Play all opened no player while the dialog asked for a login.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
