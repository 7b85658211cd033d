/*
 * Robolectric tests of the launch path. startMain launches through TestSupport, checks that the
 * first screen is the dispatch activity, follows it to MainActivity and returns it for these tests
 * and for OfflineStartTest. The tests then read the concert list, bind one card twice, or click
 * the bottom tabs, using TestSupport.waitFor for asynchronous work before each assertion. Expected
 * values come from the shared AppState singleton and the sample concert data.
 */
package se.garvera.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.calendar.CalendarListFragment;
import se.garvera.play.ui.category.PlaylistFragment;
import se.garvera.play.ui.concert.ConcertAdapter;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.ui.info.InfoFragment;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.ui.profile.SettingsFragment;
import se.garvera.play.util2.AppState;
import se.garvera.play.model.Concert;
import se.kh.play.R;

/** Issue 3, J1 and J2: the launcher reaches the main screen, which shows the server's concerts and switches sections. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static Activity startMain() {
        Activity launcher = TestSupport.launch();
        assertTrue(launcher instanceof DispatchActivity);
        Activity main = TestSupport.next(launcher);
        assertTrue(main instanceof MainActivity);
        return main;
    }

    @Test
    public void launcherShowsTheServersAvailableConcertsAsCards() {
        Activity main = startMain();
        assertTrue(TestSupport.shown(main) instanceof ConcertListFragment);
        RecyclerView list = main.findViewById(R.id.fragment_concert_list_recycler_view);
        // Cards arrive asynchronously, so the test waits for a non-empty adapter before comparing.
        TestSupport.waitFor("the cards", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        Set<String> titles = new HashSet<>();
        // Comparing as sets ignores order; the separate count of 5 checks that the adapter shows
        // exactly that many cards.
        for (Concert c : AppState.getInstance().getAllConcerts()) titles.add(c.getTitle());
        // The available, already started concerts of the sample data; live events and coming concerts are not cards.
        assertEquals(new HashSet<>(Arrays.asList("Symphony No. 5", "String Quartet in D major", "Meet the conductor",
                "Summer Opera Gala", "Requiem")), titles);
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void aCardReboundBeforeItsImageIsInKeepsItsNewConcertsPicture() {
        Activity main = startMain();
        RecyclerView list = main.findViewById(R.id.fragment_concert_list_recycler_view);
        TestSupport.waitFor("the cards", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Concert first = ((ConcertAdapter) list.getAdapter()).getConcert(0);
        // A second concert built from a bare Parse row with only an id and a title, so it has no
        // image.
        ParseObject row = ParseObject.create("Concert");
        row.setObjectId("withoutImage");
        row.put("title", "Without an image");

        // Scrolling binds a card to the first concert, then, before its image is in, to a concert without one.
        ConcertAdapter cards = new ConcertAdapter(main, new ArrayList<>(Arrays.asList(first, new Concert(row))));
        // A fresh adapter over these two concerts lets the test bind one holder to position 0 and
        // then to position 1, as recycling during a scroll would.
        ConcertAdapter.ConcertViewHolder card = cards.onCreateViewHolder(list, 0);
        cards.onBindViewHolder(card, 0);
        cards.onBindViewHolder(card, 1);
        // The drawable left by the second bind; it must still be shown after the first concert's
        // image has loaded.
        Drawable placeholder = card.getConcertImage().getDrawable();
        boolean[] fetched = {false};
        // A one-element array lets the lambda set the flag. Waiting on this later request gives
        // the card's own load time to finish.
        first.getImage().getDataInBackground((data, e) -> fetched[0] = true); // after the card's own request for it
        TestSupport.waitFor("the first concert's image", () -> fetched[0]);
        assertSame(placeholder, card.getConcertImage().getDrawable());
    }

    @Test
    public void bottomRowSwitchesSections() {
        Activity main = startMain();
        int[] tabs = {R.id.main_tab_calendar, R.id.main_tab_playlists, R.id.main_tab_information, R.id.main_tab_settings,
                R.id.main_tab_concerts};
        Class<?>[] shown = {CalendarListFragment.class, PlaylistFragment.class, InfoFragment.class, SettingsFragment.class,
                ConcertListFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // Waiting on an always-true condition gives the fragment switch one pass of
            // TestSupport.waitFor before the check.
            TestSupport.waitFor("the section", () -> true);
            // Tabs and fragment classes are paired by index. Concerts comes last, so the loop ends
            // on the section it started from.
            assertEquals(shown[i], TestSupport.shown(main).getClass());
            // Playlists and Information set no title of their own: the action bar shows the section's name.
            if (i == 1 || i == 2) assertEquals(i == 1 ? "Playlists" : "Information",
                    String.valueOf(((AppCompatActivity) main).getSupportActionBar().getTitle()));
        }
    }
}
