/*
 * Exercises the premium screens reached through Settings, Profile and the subscription row: the
 * benefit list, a purchase through PlayBilling, a buy with no Play Store, and the partner key
 * popup. signUp creates and logs in a fresh user with a name built from nanoTime. Server state is
 * then read with serverRows queries on _User and polled with waitFor, because saves finish in the
 * background. The Play Store counts as present only after installPlayStore registers a launcher
 * activity for com.android.vending in the shadow package manager. @After logs out so each test
 * starts without a user.
 */
package se.garvera.play.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.sampleId;
import static se.garvera.play.TestSupport.serverRows;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import se.garvera.play.TestSupport;
import se.garvera.play.config.AppConstants;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.ui.premium.BuyPremiumFragment;
import se.garvera.play.ui.premium.UpgradePremiumFragment;
import se.kh.play.R;
import stubs.playbilling.PlayBilling;

/** Issue 9, J27: premium benefits, the yearly subscription through Play billing, and the partner key. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @After
    public void logOut() {
        // Clears the current user that signUp leaves logged in.
        ParseUser.logOut();
    }

    /** A new NORMAL user, logged in. */
    static String signUp() throws Exception {
        // signUp blocks and makes this the current user; the tests read its accountType as 0 right
        // after.
        ParseUser user = new ParseUser();
        // nanoTime gives each run its own username, so repeated runs against the same server never
        // collide on sign-up.
        String name = "x" + System.nanoTime() + "@example.com";
        user.setUsername(name);
        user.setPassword("secret-pass");
        user.signUp();
        return name;
    }

    static void idle() {
        // Runs queued main-looper work so the fragment change a click caused is visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row n of a NavigationAdapter list. */
    static void tapRow(Activity main, int listId, int n) {
        // Waits until the list has bound row n, because the holder lookup returns null before
        // layout.
        RecyclerView list = main.findViewById(listId);
        waitFor("row " + n, () -> list.findViewHolderForAdapterPosition(n) != null);
        list.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.row_layout).performClick();
        idle();
    }

    /** Launcher -> Settings -> Profile -> subscription row: the premium screen. */
    static Activity upgradeScreen() {
        // Row 0 of the settings list opens Profile, whose subscription row leads to the upgrade
        // screen.
        Activity main = TestSupport.next(TestSupport.launch());
        main.findViewById(R.id.main_tab_settings).performClick();
        idle();
        tapRow(main, R.id.frag_settings_recyclerview, 0);
        main.findViewById(R.id.row_subscription).performClick();
        idle();
        assertTrue(TestSupport.shown(main) instanceof UpgradePremiumFragment);
        return main;
    }

    static Activity buyScreen() {
        Activity main = upgradeScreen();
        // Builds on upgradeScreen: the upgrade button opens the buy fragment.
        main.findViewById(R.id.button_upgrade).performClick();
        idle();
        assertTrue(TestSupport.shown(main) instanceof BuyPremiumFragment);
        return main;
    }

    static void installPlayStore() throws Exception {
        // After this, the package manager resolves a MAIN/LAUNCHER activity in the
        // com.android.vending package. Without it, the buy button shows the install-Google-Play
        // popup instead, as buyWithoutThePlayStoreAsksToInstallIt shows.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(store, launcher);
    }

    static String popupText() {
        // Reads the content text of the popup shown last; if no popup has been shown, the chained
        // call throws.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) popup.getContentView().findViewById(R.id.popup_window_alert_textview_content)).getText().toString();
    }

    static JSONObject serverUser(String name) throws Exception {
        // serverRows takes a class name and a JSON where clause. A username is unique, so index 0
        // is the one match, and getJSONObject throws if nothing matches.
        return serverRows("_User", new JSONObject().put("username", name).toString()).getJSONObject(0);
    }

    @Test
    public void upgradeShowsTheBenefitsAndAPaidPurchaseMakesAYearlySubscriber() throws Exception {
        String name = signUp();
        Activity main = upgradeScreen();
        RecyclerView benefits = main.findViewById(R.id.fragment_upgrade_premium_recycler_view);
        // The upgrade screen must list exactly four benefit rows.
        assertEquals(4, benefits.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_upgrade).getVisibility());

        main.findViewById(R.id.button_upgrade).performClick();
        idle();
        assertTrue(TestSupport.shown(main) instanceof BuyPremiumFragment);
        // Installed before the first buy click, so the click reaches billing rather than the
        // install popup.
        installPlayStore();

        // Play billing answers unpaid: nothing is granted and the buy screen stays.
        main.findViewById(R.id.buttonBuy).performClick();
        // The unpaid answer is silent: no popup is shown, the buy screen stays and accountType
        // stays 0.
        idle();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertTrue(TestSupport.shown(main) instanceof BuyPremiumFragment);
        assertEquals(0, ParseUser.getCurrentUser().getInt("accountType"));

        // Marks the yearly product as paid, so the second buy click completes the purchase and
        // moves to the concert list.
        PlayBilling.setPaid(AppConstants.PRODUCT_YEARLY_SUBSCRIPTION);
        main.findViewById(R.id.buttonBuy).performClick();
        idle();
        assertTrue(TestSupport.shown(main) instanceof ConcertListFragment);
        // Passes once the server row has accountType 3 and a validTo field. Any query error is
        // rethrown as AssertionError, which fails the test at once instead of retrying.
        waitFor("the yearly subscription on the server", () -> {
            try {
                return serverUser(name).optInt("accountType") == 3 && serverUser(name).has("validTo");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A where clause on both the username and accountType 0 must match nothing, so the stored
        // row no longer holds 0.
        assertEquals(0, serverRows("_User", new JSONObject().put("username", name).put("accountType", 0).toString()).length());
    }

    @Test
    public void buyWithoutThePlayStoreAsksToInstallIt() throws Exception {
        signUp();
        Activity main = buyScreen();
        main.findViewById(R.id.buttonBuy).performClick();
        idle();
        // Without the store, the buy click only shows this popup and grants nothing.
        assertEquals("Something went wrong: Please install Google Play to buy a subscription.", popupText());
        assertEquals(0, ParseUser.getCurrentUser().getInt("accountType"));
    }

    @Test
    public void onlyAnActivePartnerKeyMakesAPartnerAccount() throws Exception {
        String name = signUp();
        Activity main = buyScreen();
        // An unknown key and the key of an old partner are both refused with the same message.
        for (String key : new String[] {"NO-SUCH-KEY", "PARTNER-KEY-OLD"}) {
            main.findViewById(R.id.buttonKey).performClick();
            idle();
            View keyPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((EditText) keyPopup.findViewById(R.id.editText_input)).setText(key);
            keyPopup.findViewById(R.id.buttonOK).performClick();
            // The answer popup replaces the key popup, and comparing content views by identity
            // detects that replacement.
            waitFor("the answer to " + key, () -> keyPopup != shadowOf(RuntimeEnvironment.getApplication())
                    .getLatestPopupWindow().getContentView());
            assertEquals("The key is wrong or no longer active.", popupText());
            assertEquals(0, ParseUser.getCurrentUser().getInt("accountType"));
        }

        main.findViewById(R.id.buttonKey).performClick();
        idle();
        View keyPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) keyPopup.findViewById(R.id.editText_input)).setText("PARTNER-KEY-1");
        keyPopup.findViewById(R.id.buttonOK).performClick();
        // An accepted key moves the app to the concert list before the server check.
        waitFor("the concert list", () -> TestSupport.shown(main) instanceof ConcertListFragment);
        waitFor("the partner account on the server", () -> {
            try {
                JSONObject user = serverUser(name);
                // Passes once accountType is 4 and relatedPartnerID equals the id of the sample
                // partner "active", linking the account to that partner.
                return user.optInt("accountType") == 4
                        && sampleId("partners", "active").equals(user.optString("relatedPartnerID"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
