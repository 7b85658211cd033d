/*
 * Drives the concert list's search bar and its menu: typing shows suggestions, submitting or
 * tapping a suggestion narrows the cards, a search with no match or empty favourites shows a
 * toast, and All brings back the full list. The public helpers are also used by the filter,
 * premium, share and calendar tests. signUp and startAsNewUser make a fresh Parse user the current
 * user before the app starts, and titles reads the cards from the list's adapter. openSearch has
 * to run before type, submit and the search menu helpers, because they act on the focused search
 * bar it returns.
 */
package se.garvera.play.concert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.garvera.play.TestSupport;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.concert.ConcertAdapter;
import se.garvera.play.util2.AppState;
import se.kh.play.R;

/** Issue 4, J3: the concert list's search bar, its suggestions and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ConcertSearchTest {

    /** Signs up a new user and lets the caller change it; it is the app's current user. */
    static void signUp(java.util.function.Consumer<ParseUser> change) {
        // Checked exceptions from the Parse calls become AssertionError, so callers need no throws
        // clause.
        try {
            ParseUser user = new ParseUser();
            user.setUsername("x" + System.nanoTime() + "@example.com");
            user.setPassword("secret-pass");
            user.signUp();
            // The change runs after sign-up and is saved next; for example PremiumPromptTest sets
            // accountType and an expired validTo here.
            change.accept(user);
            user.save();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs up a new user, then starts the app from the launcher and waits for the concert cards. */
    static Activity startAsNewUser(java.util.function.Consumer<ParseUser> change) {
        signUp(change);
        Activity main = TestSupport.next(TestSupport.launch());
        TestSupport.waitFor("the cards", () -> titles(main).size() > 0);
        return main;
    }

    /** The titles of the cards the list shows. */
    public static List<String> titles(Activity main) {
        // The adapter is null until the list is built; the loop guard then returns an empty list,
        // so waits on size work from the start.
        ConcertAdapter adapter = (ConcertAdapter) ((RecyclerView) main.findViewById(R.id.fragment_concert_list_recycler_view)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) titles.add(adapter.getConcert(i).getTitle());
        return titles;
    }

    public static FloatingSearchView openSearch(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_search);
        FloatingSearchView search = main.findViewById(R.id.fragment_search_view_search_view);
        // The bar must have focus before typing, otherwise the suggestions do not open.
        search.setSearchFocused(true);
        TestSupport.waitFor("the search bar's focus", search::isSearchBarFocused);
        return search;
    }

    private static void type(FloatingSearchView search, String text) {
        ((EditText) search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text)).setText(text);
        TestSupport.waitFor("the suggestions", () -> true);
    }

    private static void submit(FloatingSearchView search) {
        search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor("the search", () -> true);
    }

    private static RecyclerView suggestions(FloatingSearchView search) {
        return search.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
    }

    public static MenuItem searchMenuItem(FloatingSearchView search, int id) {
        // getCurrentMenuItems lists the items of the bar's menu; an id that is not there fails the
        // test.
        for (MenuItem item : search.getCurrentMenuItems()) if (item.getItemId() == id) return item;
        throw new AssertionError("no search menu item " + id);
    }

    @Test
    public void searchSuggestsFiltersAndOffersInterviews() {
        Activity main = startAsNewUser(u -> { });
        FloatingSearchView search = openSearch(main);

        type(search, "Beethoven"); // the composer, with a capital letter
        RecyclerView list = suggestions(search);
        // The composer matches one concert, so there is a single suggestion.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = list.getChildAt(0).findViewById(com.arlib.floatingsearchview.R.id.body);
        assertEquals("Symphony No. 5", row.getText().toString());
        submit(search);
        assertEquals(Arrays.asList("Symphony No. 5"), titles(main));

        // Submitting drops the bar's focus, so it is focused again before the next search.
        search.setSearchFocused(true);
        TestSupport.waitFor("the search bar's focus", search::isSearchBarFocused);
        type(search, "Zzyzx");
        submit(search);
        // A query with no match leaves a toast rather than an empty list.
        assertEquals(main.getString(R.string.no_search_result), ShadowToast.getTextOfLatestToast());

        ((MenuItemImpl) searchMenuItem(search, R.id.action_interviews)).invoke();
        TestSupport.waitFor("the interviews", () -> true);
        // The interviews menu item leaves only the interview card.
        assertEquals(Arrays.asList("Meet the conductor"), titles(main));
    }

    @Test
    public void aSuggestionSearchesItselfAndTheFullListComesBackAfterAnotherTab() {
        Activity main = startAsNewUser(u -> { });
        FloatingSearchView search = openSearch(main);
        // Typed in lower case, it still finds "Requiem", so the match ignores case.
        type(search, "requiem");
        suggestions(search).getChildAt(0).performClick();
        TestSupport.waitFor("the search", () -> true);
        // Tapping the suggestion searches its own text.
        assertEquals(Arrays.asList("Requiem"), titles(main));

        // The calendar marks the data synced, so the next list is built from what the app holds.
        main.findViewById(R.id.main_tab_calendar).performClick();
        TestSupport.waitFor("the calendar's data", () -> !AppState.getInstance().getHasPendingChanges());
        main.findViewById(R.id.main_tab_concerts).performClick();
        TestSupport.waitFor("the list", () -> titles(main).size() > 0);
        // Back on the concerts tab, all five cards show again, not the earlier search result.
        assertEquals(5, titles(main).size());
    }

    @Test
    public void emptyFavouritesThenLeavingAndComingBackKeepEachConcertOnce() {
        signUp(u -> { });
        Intent toMain = shadowOf(TestSupport.launch()).getNextStartedActivity();
        // Built through a controller so the test can send the activity through leaving and coming
        // back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Activity main = controller.get();
        TestSupport.waitFor("the cards", () -> titles(main).size() > 0);
        FloatingSearchView search = openSearch(main);
        ((MenuItemImpl) searchMenuItem(search, R.id.action_favorites)).invoke();
        // With no favourites, the favourites item shows a toast.
        assertEquals(main.getString(R.string.no_favorites), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().restart().start().resume(); // the user leaves the app and comes back
        View spinner = main.findViewById(R.id.fragment_concert_list_progressbar);
        // The progress bar hides once the reload after coming back has finished.
        TestSupport.waitFor("the list", () -> spinner.getVisibility() == View.GONE);
        ((MenuItemImpl) searchMenuItem(search, R.id.action_all)).invoke();
        // All shows five cards: coming back does not add any concert a second time.
        assertEquals(5, titles(main).size());
    }
}
