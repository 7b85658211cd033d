/*
 * Checks sharing the app from the main menu: a tap on an app in the share sheet either sends the
 * store link to that app and starts a trial, or shows a toast when that app is not installed. The
 * package manager's view of installed apps is set up before start-up, and the tests read the
 * user's row back from the server to see the account level.
 */
package se.garvera.play.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import se.garvera.play.TestSupport;
import se.garvera.play.config.AccountType;
import se.kh.play.R;

/** Issue 4, J6: sharing the app from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

    /** Opens the share sheet from the menu and taps the named app in it. */
    private static void shareTo(Activity main, String app) {
        shadowOf(main).clickMenuItem(R.id.action_share);
        TestSupport.waitFor("the share sheet", () -> true);
        // The share sheet is the dialog fragment tagged "SOCIAL_SHARE".
        View sheet = ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("SOCIAL_SHARE")).getView();
        ArrayList<View> found = new ArrayList<>();
        sheet.findViewsWithText(found, app, View.FIND_VIEWS_WITH_TEXT);
        // The first view with the app's name is tapped.
        found.get(0).performClick();
        TestSupport.waitFor("the share", () -> true);
    }

    private static JSONArray serverUser() throws Exception {
        return TestSupport.serverRows("_User", new JSONObject().put("username", ParseUser.getCurrentUser().getUsername()).toString());
    }

    @Test
    public void sharingToAnInstalledAppStartsTheTrialAndSendsTheStoreLink() throws Exception {
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity");
        // A launcher activity is registered for the package so the app finds the target installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(facebook, launcher);
        Activity main = ConcertSearchTest.startAsNewUser(u -> { });

        shareTo(main, "Facebook");
        assertEquals(main.getString(R.string.thank_and_try), ShadowToast.getTextOfLatestToast());
        // The send intent goes straight to the chosen package and carries the store link as its
        // text.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=se.kh.play", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The trial is written to the server in the background, so the level is polled.
        TestSupport.waitFor("the trial on the server", () -> {
            try {
                return serverUser().getJSONObject(0).optInt("accountType") == AccountType.TRIAL.getLevel();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String validTo = serverUser().getJSONObject(0).getJSONObject("validTo").getString("iso");
        // Integer division truncates: 167.9 hours left gives 167, so the check accepts 167 or 168
        // hours.
        long hours = (java.time.Instant.parse(validTo).toEpochMilli() - System.currentTimeMillis()) / 3_600_000L;
        assertTrue(validTo, hours > 7 * 24 - 2 && hours <= 7 * 24); // a 7-day trial
    }

    @Test
    public void sharingToAMissingAppSaysItIsNotInstalled() throws Exception {
        Activity main = ConcertSearchTest.startAsNewUser(u -> { });
        // No activity is registered for this app, so it counts as missing.
        shareTo(main, "Twitter");
        assertEquals(main.getString(R.string.twitter_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Nothing is sent and the account keeps the NORMAL level.
        assertEquals(AccountType.NORMAL.getLevel(), ParseUser.getCurrentUser().getInt("accountType"));
    }
}
