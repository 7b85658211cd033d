/*
 * Checks which playlist tiers the playlists tab shows to listener, premium and partner accounts.
 * Each test logs in through Parse before launch, then collects every visible TextView in the list
 * in view-tree order. openPlaylists resets state, logs in or out, launches, and waits for AppState
 * to hold concerts, and also recent concerts for usernames starting with "partner", before opening
 * the tab. The listener test also binds a PlaylistAdapter holder first to a playlist with an image
 * and then to one without, and checks that the late image never reaches the rebound holder.
 */
package se.garvera.play.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.garvera.play.TestSupport;
import se.garvera.play.model.Festival;
import se.garvera.play.util2.AppState;
import se.kh.play.R;

/** Issue 7, J17: the playlists section shows each tier only to the accounts it is for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough that the list lays out all three tiers
public class PlaylistsTest {

    /**
     * Logs the user in (null: anonymous), starts the app from the launcher, waits for the concert list
     * (and a partner's concerts) and opens the playlists section.
     */
    public static Activity openPlaylists(String user, String password) throws Exception {
        // The reset runs before the log-in or log-out below, so the launch sees that account.
        TestSupport.freshProcess();
        if (user != null) ParseUser.logIn(user, password);
        else ParseUser.logOut();
        Activity main = TestSupport.next(TestSupport.launch());
        waitFor("the concerts", () -> !AppState.getInstance().getAllConcerts().isEmpty());
        // The prefix check also matches names like "partner-other…" in the last test, so those
        // wait for recent concerts too.
        if (user != null && user.startsWith("partner")) {
            waitFor("the partner's concerts", () -> !AppState.getInstance().getRecentConcerts().isEmpty());
        }
        main.findViewById(R.id.main_tab_playlists).performClick();
        // Waits until the list exists, has an adapter and has laid out at least one child, since
        // the tab click alone can leave it empty.
        waitFor("the playlists", () -> {
            RecyclerView rows = main.findViewById(R.id.fragment_playlist_reyclerview);
            return rows != null && rows.getAdapter() != null && rows.getChildCount() > 0;
        });
        return main;
    }

    /** Taps the playlist tile with this (upper-cased) title and follows to the page it opens. */
    public static Activity openPlaylist(Activity main, String title) {
        // title must equal the displayed text exactly, so callers pass it upper-cased. The click
        // goes to the title's parent, the whole tile.
        for (View tile : views(main.findViewById(R.id.fragment_playlist_reyclerview))) {
            if (tile.getId() == R.id.playlist_item_textview_title && title.contentEquals(((TextView) tile).getText())) {
                ((View) tile.getParent()).performClick();
                return TestSupport.next(main);
            }
        }
        // Reached only when no tile title matched.
        throw new AssertionError("no tile " + title);
    }

    /**
     * Depth-first preorder: the root first, then each child's subtree in index order. For example,
     * a group with children a and b, where a holds c, gives [group, a, c, b].
     */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** Headings and tile titles in the order shown. */
    static List<String> shown(Activity main) {
        // Only VISIBLE TextViews count, so INVISIBLE or GONE headings and titles are left out of
        // the result.
        List<String> texts = new ArrayList<>();
        for (View v : views(main.findViewById(R.id.fragment_playlist_reyclerview))) {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    @Test
    public void listenerSeesOnlyTheFreePlaylist() throws Exception {
        // The expected list alternates a tier heading with its tile title; a listener gets one
        // pair.
        Activity main = openPlaylists("listener@example.com", "listener-pass");
        assertEquals(Arrays.asList("FREEMIUM", "FREE FAVOURITES"), shown(main));
        // Takes the first playlist image view in the activity and waits until its image has been
        // set.
        ImageView tile = main.findViewById(R.id.playlist_item_imageview);
        waitFor("the playlist's image", () -> tile.getDrawable() != null);

        // Scrolling binds a tile to one playlist, then, before its image is in, to a playlist without an image.
        Festival first = AppState.getInstance().getFestivals().get(0);
        // Removing the second festival's image gives a playlist with no image to load.
        Festival second = AppState.getInstance().getFestivals().get(1);
        second.setImage(null);
        TestSupport.freshProcess(); // no image in memory yet
        // A standalone adapter over the first two festivals with a click listener that does
        // nothing.
        PlaylistAdapter tiles = new PlaylistAdapter(main, Arrays.asList(first, second), playlist -> { }, 100);
        // The shown tile's parent serves as the parent view, so the holder is inflated as the list
        // would inflate it.
        PlaylistAdapter.PlaylistViewHolder holder = tiles.onCreateViewHolder((ViewGroup) tile.getParent(), 0);
        // Binding position 0 and then position 1 to the same holder reproduces a scroll that
        // reuses it before the first image arrives.
        tiles.onBindViewHolder(holder, 0);
        tiles.onBindViewHolder(holder, 1);
        boolean[] fetched = {false};
        // When this callback sets the flag, the first image's data has arrived, so any late result
        // from the first binding has already had its chance to reach the holder.
        first.getImage().getDataInBackground((data, e) -> fetched[0] = true); // after the tile's own request for it
        waitFor("the first playlist's image", () -> fetched[0]);
        // The holder now shows the image-less playlist, so it must have no drawable.
        assertNull(holder.getImageView().getDrawable());
    }

    @Test
    public void premiumMemberAlsoSeesThePremiumPlaylist() throws Exception {
        // Premium adds the PREMIUM heading and its tile after the free pair.
        Activity main = openPlaylists("premium@example.com", "premium-pass");
        assertEquals(Arrays.asList("FREEMIUM", "FREE FAVOURITES", "PREMIUM", "PREMIUM SELECTION"), shown(main));
    }

    @Test
    public void partnerAccountSeesItsPartnersPlaylist() throws Exception {
        // The partner account sees all three tiers, the partner tier last.
        Activity main = openPlaylists("partner@example.com", "partner-pass");
        assertEquals(Arrays.asList("FREEMIUM", "FREE FAVOURITES", "PREMIUM", "PREMIUM SELECTION",
                "PARTNER", "FRIENDS PLAYLIST"), shown(main));
    }

    @Test
    public void anotherPartnersAccountDoesNotSeeThePartnerPlaylist() throws Exception {
        // A fresh partner account whose relatedPartnerID points at the sample partner "expired"
        // rather than "active".
        String name = "partner-other" + System.nanoTime() + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("other-pass");
        user.put("accountType", 4);
        user.put("relatedPartnerID", TestSupport.sampleId("partners", "expired"));
        // 30 × 24 × 3600 = 2,592,000 fits in an int, and × 1000L gives 2,592,000,000 ms as a long;
        // done in int, it would pass 2,147,483,647 and overflow.
        user.put("validTo", new Date(System.currentTimeMillis() + 30 * 24 * 3600 * 1000L));
        user.signUp();
        Activity main = openPlaylists(name, "other-pass");
        // This account still gets the premium tier, but not the partner tier.
        assertEquals(Arrays.asList("FREEMIUM", "FREE FAVOURITES", "PREMIUM", "PREMIUM SELECTION"), shown(main));
    }
}
