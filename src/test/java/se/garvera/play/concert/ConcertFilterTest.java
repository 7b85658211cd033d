/*
 * Checks that the concert list's filter dialog narrows the cards by genre and by favourites, and
 * that the action-bar filter icon switches between active and inactive with it. Each step opens
 * the dialog from the menu, taps views inside it and reads the cards through
 * ConcertSearchTest.titles. After each tap, waitFor is given a condition that is true from the
 * start, which serves as a step for the tap to settle.
 */
package se.garvera.play.concert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.concert.ConcertSearchTest.titles;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import se.garvera.play.TestSupport;
import se.garvera.play.util2.AppState;
import se.garvera.play.util2.FavoritesSync;
import se.kh.play.R;

/** Issue 4, J4: the filter dialog narrows the concert list and the menu's filter icon follows. */
@RunWith(RobolectricTestRunner.class)
public class ConcertFilterTest {

    private static View openFilter(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        TestSupport.waitFor("the filter dialog", () -> true);
        // The dialog fragment is found by its "dialog" tag, and its view holds the rows and
        // buttons.
        return ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    private static void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
        TestSupport.waitFor("the click", () -> true);
    }

    /** The drawable the filter icon in the action bar was made from. */
    private static int filterIcon(Activity main) {
        View item = main.getWindow().getDecorView().findViewById(R.id.action_filter);
        // The shadow drawable records the resource it was made from, which tells the active icon
        // from the inactive one.
        return shadowOf(((androidx.appcompat.view.menu.ActionMenuItemView) item).getItemData().getIcon()).getCreatedFromResId();
    }

    @Test
    public void genreAndFavouritesNarrowTheListAndClearThenDoneRestoresIt() {
        Activity main = ConcertSearchTest.startAsNewUser(u -> { });
        TestSupport.waitFor("the genres", () -> !AppState.getInstance().getGenres().isEmpty());
        // Before any filter is applied the icon is the inactive one.
        assertEquals(R.drawable.filter_inactive, filterIcon(main));

        View dialog = openFilter(main);
        RecyclerView rows = dialog.findViewById(R.id.recyclerView);
        assertEquals(5, rows.getAdapter().getItemCount()); // select all and the server's four genres
        ArrayList<View> opera = new ArrayList<>();
        rows.findViewsWithText(opera, "Opera", View.FIND_VIEWS_WITH_TEXT);
        ((View) opera.get(0).getParent()).performClick();
        click(dialog, R.id.filter_button);
        // Compared as sets, because the order of the filtered cards is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Summer Opera Gala", "Requiem")), new HashSet<>(titles(main)));
        assertEquals(R.drawable.filter_active, filterIcon(main));

        FavoritesSync.addFavorite(TestSupport.sampleId("concerts", "quartet"));
        FavoritesSync.addFavorite(TestSupport.sampleId("concerts", "youtube"));
        dialog = openFilter(main);
        // Tapping the favourites layout turns the favourites filter on, on top of the genre still
        // selected.
        click(dialog, R.id.filter_favorites_checkboxes_layout);
        click(dialog, R.id.filter_button);
        assertEquals(Arrays.asList("Summer Opera Gala"), titles(main)); // favourite and opera

        dialog = openFilter(main);
        // Clear and then the close icon, without the filter button, still restore all five cards
        // and the inactive icon.
        click(dialog, R.id.clear_button);
        click(dialog, R.id.close_imageView);
        assertEquals(5, titles(main).size());
        assertEquals(R.drawable.filter_inactive, filterIcon(main));
    }
}
