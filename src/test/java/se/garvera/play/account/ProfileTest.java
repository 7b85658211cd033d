/*
 * Checks the profile screen, reached through the Settings tab, for users made by LoginTest.newUser
 * with chosen accountType, validTo and newsletter fields. Users are logged in straight through
 * Parse before or while the main screen is open, and the profile is reopened after each change so
 * its labels are read again. Writes the app makes go back through serverRows, and log-out is tried
 * both with a network and with none. logOut after each test leaves no user for the next.
 */
package se.garvera.play.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.serverRows;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import se.garvera.play.TestSupport;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.login.LoginActivity;
import se.garvera.play.ui.profile.ProfileFragment;
import se.garvera.play.util2.Utils;
import se.kh.play.R;

/** Issue 8, J25: the profile screen (membership, newsletter, log-out, log-in row). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    static void logIn(String name) {
        // The log-in runs in the background; the looper is pumped until Parse reports a current
        // user.
        ParseUser.logInInBackground(name, LoginTest.PASSWORD);
        waitFor("the log-in", () -> ParseUser.getCurrentUser() != null);
    }

    /** Clicks row n of the list the shown section holds. */
    static void clickRow(Activity main, int id, int n) {
        RecyclerView rows = main.findViewById(id);
        // Scrolling makes the list bind row n, but the view holder exists only after the looper
        // runs the layout, hence the wait.
        rows.scrollToPosition(n);
        waitFor("row " + n, () -> rows.findViewHolderForAdapterPosition(n) != null);
        rows.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.row_layout).performClick();
        // A condition that is already true makes waitFor idle the main looper once, so the click's
        // fragment change is done before the caller reads the screen.
        waitFor("the click", () -> true);
    }

    /** Main screen -> Settings -> My profile. */
    static ProfileFragment profile(Activity main) {
        main.findViewById(R.id.main_tab_settings).performClick();
        waitFor("the settings", () -> main.findViewById(R.id.frag_settings_recyclerview) != null);
        // Row 0 of the settings list opens the profile; the cast fails if something else is shown.
        clickRow(main, R.id.frag_settings_recyclerview, 0);
        return (ProfileFragment) TestSupport.shown(main);
    }

    static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void profileShowsTheMembershipSavesTheNewsletterAndLogsOut() {
        // 100 days in milliseconds is 8,640,000,000, above the int range, so the 100L keeps the
        // product in long.
        Date validTo = new Date(System.currentTimeMillis() + 100L * 24 * 3600 * 1000);
        // validTo goes in Parse's Date form; Instant.toString gives the UTC ISO-8601 text it
        // expects.
        String name = LoginTest.newUser("{\"accountType\": 3, \"getNewsLetter\": false, \"validTo\": {\"__type\": \"Date\", \"iso\": \""
                + validTo.toInstant() + "\"}}");
        logIn(name);
        Activity main = TestSupport.next(TestSupport.launch());
        profile(main);
        assertEquals("Logged in as " + name, text(main, R.id.textView_login_as));
        assertEquals("Premium until " + Utils.formatDate(validTo), text(main, R.id.textView_membership));

        // The newsletter row is hidden in this flavor; its switch still writes the user.
        main.findViewById(R.id.switch_newsletters).performClick();
        // The query only matches once the server row has the flag true, and the user was made with
        // false, so one click must turn it on.
        String where = "{\"username\":\"" + name + "\",\"getNewsLetter\":true}";
        // The save is asynchronous, so the server is polled until the row matches.
        waitFor("the newsletter flag on the server", () -> serverRows("_User", where).length() == 1);

        main.findViewById(R.id.row_logout).performClick();
        // The confirmation is a PopupWindow, so it is read from the application shadow rather than
        // as a dialog.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Do you want to log out?", ((TextView) popup.getContentView()
                .findViewById(R.id.popup_window_alert_textview_content)).getText().toString());
        // Confirming logs out at once, finishes the main screen, toasts and opens the log-in
        // screen, each checked below.
        popup.getContentView().findViewById(R.id.popup_window_alert_textview_ok).performClick();
        assertNull(ParseUser.getCurrentUser());
        assertTrue(main.isFinishing());
        assertEquals("You are logged out.", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.next(main) instanceof LoginActivity);
    }

    @Test
    public void membershipFollowsTheAccountAndLogOutNeedsTheServer() {
        logIn(LoginTest.newUser("{\"accountType\": 0}"));
        Activity main = TestSupport.next(TestSupport.launch());
        profile(main);
        // accountType 0 shows as free membership.
        assertEquals("Free membership", text(main, R.id.textView_membership));
        // Logging out through Parse leaves the main screen open; profile is reopened so the labels
        // follow the new user.
        ParseUser.logOut();

        Date validTo = new Date(System.currentTimeMillis() + 5L * 24 * 3600 * 1000);
        // accountType 1 with a validTo five days ahead shows as a trial ending on that date.
        logIn(LoginTest.newUser("{\"accountType\": 1, \"validTo\": {\"__type\": \"Date\", \"iso\": \"" + validTo.toInstant() + "\"}}"));
        profile(main);
        assertEquals("Free trial until " + Utils.formatDate(validTo), text(main, R.id.textView_membership));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app refuses to log out, shows the connection toast and keeps
        // the user.
        shadowOf(network).setActiveNetworkInfo(null);
        main.findViewById(R.id.row_logout).performClick();
        assertEquals("Could not connect to the server. Check your connection.", ShadowToast.getTextOfLatestToast());
        assertFalse(ParseUser.getCurrentUser() == null);
    }

    @Test
    public void loggedOutProfileOffersTheWayIn() {
        Activity main = TestSupport.next(TestSupport.launch());
        profile(main);
        // Without a user the logged-in rows are hidden and the log-in row leads to the welcome
        // screen with its Log in button shown.
        assertEquals(View.GONE, main.findViewById(R.id.rows_logged_in).getVisibility());
        main.findViewById(R.id.row_login).performClick();
        Activity welcome = TestSupport.next(main);
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.activity_welcome_button_login).getVisibility());
    }
}
