/*
 * Robolectric tests that drive the concert page from the concert list. Each test gets a fresh
 * process on Wi-Fi, builds the main screen with main(), taps a sample concert's card with open()
 * and then checks the page's text, its like button, who may play, or the YouTube hand-off.
 * LiveEventTest reuses newProcess(), main(), start() and text(). Likes are read from the page's
 * presenter by reflection, and what reached the server is read with TestSupport.serverRows. The
 * rule logs the Parse user out after each test, so an account a test signs up stays within that
 * test.
 */
package se.garvera.play.ui.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.sampleId;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import se.garvera.play.TestSupport;
import se.garvera.play.config.AppConstants;
import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.ui.login.LoginActivity;
import se.garvera.play.ui.player.LocalPlayerActivity;
import se.garvera.play.ui.player.YoutubeConcertActivity;
import se.garvera.play.util2.AppState;
import se.garvera.play.util2.PreferenceHelper;
import se.kh.play.R;

/** Issue 5, J7, J8, J13 and the YouTube part of J11: the concert page opened from the concert list. */
@RunWith(RobolectricTestRunner.class)
public class ConcertPageTest {

    /**
     * Public so JUnit applies it, and built by newProcess() so LiveEventTest can install the same
     * before and after steps.
     */
    @Rule
    public final ExternalResource process = newProcess();

    /** Each test as a new process on a device on Wi-Fi; the user it logged in logs out after it. */
    static ExternalResource newProcess() {
        return new ExternalResource() {
            @Override
            protected void before() {
                // Runs before the test body, so any user() call in a test signs up in the process
                // set up here.
                device(ConnectivityManager.TYPE_WIFI);
            }

            @Override
            protected void after() {
                // Without this the next test would start with this test's signed-up user as the
                // current Parse user.
                ParseUser.logOut();
            }
        };
    }

    /** A new process on a device with this connection (the app's singletons outlive a test here). */
    static void device(int connection) {
        TestSupport.freshProcess();
        TestSupport.install();
        network(connection);
    }

    /** The device's connection: TYPE_WIFI, TYPE_MOBILE or -1 (none), with the type names a device gives. */
    static void network(int connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        // Each of Wi-Fi and mobile gets a NetworkInfo that is connected only when its type equals
        // the argument. Passing -1 matches neither, so both are disconnected and active stays
        // null.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Arguments in order: detailed state, type, subtype 0, available true, and connected
            // only for the chosen type.
            NetworkInfo info = ShadowNetworkInfo.newInstance(type == connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, type == connected);
            // newInstance takes no type name, so it is written by reflection; code that reads
            // getTypeName() then sees WIFI or MOBILE.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(manager).setNetworkInfo(type, info);
            if (type == connected) active = info;
        }
        // With -1 this sets a null active network, which is how the app sees no connection.
        shadowOf(manager).setActiveNetworkInfo(active);
    }

    /** Signs up (and so logs in) a new user of this account type, valid for a year. */
    static ParseUser user(int accountType) throws Exception {
        ParseUser user = new ParseUser();
        // System.nanoTime keeps each username distinct, so a second user() in the same test signs
        // up a new account instead of colliding with the first.
        user.setUsername("page" + System.nanoTime() + "@example.com");
        user.setPassword("page-pass");
        user.put("accountType", accountType);
        // 365 days in milliseconds: 365 × 24 × 3600 × 1000 = 31,536,000,000, which is past int's
        // range, hence the long literal 365L.
        user.put("validTo", new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        // signUp() is synchronous and throws on failure, so the test stops here if the server
        // refuses the account.
        user.signUp();
        return user;
    }

    /** The launcher's main screen once the list and the genres are loaded. */
    static Activity main() {
        // next() takes the screen the launcher went on to. The wait holds until the list's adapter
        // has at least one card and AppState has genres, because open() searches those cards.
        Activity main = TestSupport.next(TestSupport.launch());
        RecyclerView list = main.findViewById(R.id.fragment_concert_list_recycler_view);
        waitFor("the cards and genres", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && !AppState.getInstance().getGenres().isEmpty());
        return main;
    }

    /** Taps the sample concert's card in the list and opens the screen it starts. */
    static ActivityController<? extends Activity> open(Activity main, String key) {
        ConcertAdapter cards = (ConcertAdapter) ((RecyclerView) main.findViewById(R.id.fragment_concert_list_recycler_view)).getAdapter();
        // Finds the sample concert's row by matching object ids. The concert must be in the list,
        // because the loop stops only on a match.
        int row = 0;
        while (!cards.getConcert(row).getObjectId().equals(sampleId("concerts", key))) row++;
        ((ConcertListFragment) TestSupport.shown(main)).onItemClick(null, row);
        // The click only records a started intent; start() then builds and runs that activity.
        return start(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Loads the activity class named by the intent's component and runs it through setup()
     * (create, start, resume) with that intent.
     */
    static ActivityController<? extends Activity> start(Intent intent) {
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> page = Robolectric.buildActivity(type, intent).setup();
            waitFor("the screen", () -> true);
            return page;
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    static boolean isDownloading() {
        // Reads the flag of the process-wide DownloadCacheManager instance.
        return DownloadCacheManager.getInstance().isDownloading();
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean liked(Activity page) {
        // Reads the page's private presenter field by reflection, so the activity must hold a
        // ConcertDetailPresenter in a field named presenter.
        return ((ConcertDetailPresenter) ReflectionHelpers.getField(page, "presenter")).getFavorite();
    }

    @Test
    public void pageShowsTheConcertsDetailsAndGenres() {
        Activity page = open(main(), "symphony").get();

        assertEquals("SYMPHONY NO. 5", text(page, R.id.activity_concert_detail_textview_title));
        assertEquals("Ludwig van Beethoven", text(page, R.id.activity_concert_detail_textview_conductor));
        assertEquals("35 min, Symphony", text(page, R.id.media_duration));
        assertEquals("The fifth symphony, recorded in the main hall.", text(page, R.id.activity_concert_detail_textview_description));
        // A playable concert shows the play button with the overlay gone; LiveEventTest expects
        // the overlay before a live event starts.
        assertEquals(View.VISIBLE, page.findViewById(R.id.media_playbutton).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.media_overlay).getVisibility());
    }

    @Test
    public void likeIsKeptAfterLeavingAndLoginSyncsItToTheLoungeRow() throws Exception {
        // Account type 3 is the one premiumRestrictedConcertPlaysOnlyWithPremium shows may play
        // premium concerts.
        ParseUser user = user(3);
        Activity main = main();
        ActivityController<? extends Activity> page = open(main, "symphony");
        // The page starts unliked, so the click below turns the like on.
        assertFalse(liked(page.get()));
        page.get().findViewById(R.id.activity_concert_detail_button_like).performClick();
        // Closing the page through pause, stop and destroy is the leaving whose effect the next
        // open checks.
        page.pause().stop().destroy();

        // A newly opened page reads the like back as on.
        assertTrue(liked(open(main, "symphony").get()));
        // Logging in (here in a new process: no favourites in memory) reads them from the preferences and syncs them.
        AppState.getInstance().getFavoriteConcertIds().clear();
        logIn(main, user);
        // The query is a JSON object, {"userName": <username>}, that matches the lounge row by
        // username.
        String where = new JSONObject().put("userName", user.getUsername()).toString();
        // The login sync is asynchronous, so the test polls the server until exactly one row
        // exists for the user.
        waitFor("the lounge row", () -> TestSupport.serverRows("PremiumLounge", where).length() == 1);
        JSONArray ids = TestSupport.serverRows("PremiumLounge", where).getJSONObject(0).getJSONArray("favoriteConcerts");
        assertEquals(sampleId("concerts", "symphony"), ids.getString(0));

        // A later like is pushed into the same row at the next login.
        page = open(main, "quartet");
        // A second like, on another concert.
        page.get().findViewById(R.id.activity_concert_detail_button_like).performClick();
        page.pause().stop().destroy();
        logIn(main, user);
        // Still one row, now holding two ids: the next login updates the existing row instead of
        // adding another.
        waitFor("the row updated with both likes", () -> {
            JSONArray rows = TestSupport.serverRows("PremiumLounge", where);
            return rows.length() == 1 && rows.optJSONObject(0).optJSONArray("favoriteConcerts").length() == 2;
        });
    }

    /**
     * Starts the login screen directly, fills in the username and the password user() set, and
     * clicks login. It does not wait for the result, so callers poll for it.
     */
    static void logIn(Activity main, ParseUser user) {
        Activity login = start(new Intent(main, LoginActivity.class)).get();
        ((EditText) login.findViewById(R.id.activity_login_username)).setText(user.getUsername());
        ((EditText) login.findViewById(R.id.activity_login_password)).setText("page-pass");
        login.findViewById(R.id.activity_login_button_login).performClick();
    }

    @Test
    public void likeSurvivesASelectorSwitchAndUnlikingTheLastOneIsSaved() throws Exception {
        user(3);
        Activity main = main();
        ActivityController<? extends Activity> page = open(main, "quartet");
        page.get().findViewById(R.id.activity_concert_detail_button_like).performClick();
        // choice2 switches the page's selector while the like is on; the like must stay set
        // through the switch.
        page.get().findViewById(R.id.choice2).performClick();
        page.pause().stop().destroy();
        // After the page closes, the FAVORITE_CONCERTS preference holds just this one id.
        String saved = PreferenceHelper.getStringFromPreference(main, "FAVORITE_CONCERTS");
        assertEquals(sampleId("concerts", "quartet"), saved);

        page = open(main, "quartet");
        page.get().findViewById(R.id.activity_concert_detail_button_like).performClick();
        page.pause().stop().destroy();
        // Unliking the only favourite saves an empty string, not the old id.
        assertEquals("", PreferenceHelper.getStringFromPreference(main, "FAVORITE_CONCERTS"));
    }

    @Test
    public void expiredAnonymousTrialGetsLoginToPlay() {
        // Eight days back: 8 × 24 × 3600 × 1000 = 691,200,000 ms. This is saved as the trial start
        // so the anonymous trial counts as expired.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        PreferenceHelper.saveDateInPreference(RuntimeEnvironment.getApplication(), new Date(eightDaysAgo),
                AppConstants.TrialConstants.KEY_TRIAL_START_DATE);
        Activity main = main();
        // No user() call here, so the page is opened by an anonymous user.
        Activity page = open(main, "symphony").get();

        page.findViewById(R.id.media_playbutton).performClick();
        assertEquals(page.getString(R.string.login_to_play), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Besides the dialog, no player was started.
        assertNull(shadowOf(page).getNextStartedActivity());
        // Downloads need a login, so an anonymous user has no download button.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.activity_concert_detail_button_download_delete).getVisibility());
    }

    @Test
    public void premiumRestrictedConcertPlaysOnlyWithPremium() throws Exception {
        // With account type 0 the click on play starts nothing.
        user(0);
        Activity main = main();
        Activity page = open(main, "premium").get();
        page.findViewById(R.id.media_playbutton).performClick();
        assertNull(shadowOf(page).getNextStartedActivity());

        // A new type-3 user signs up and becomes the current user; the page is opened again with
        // that account.
        user(3);
        page = open(main, "premium").get();
        page.findViewById(R.id.media_playbutton).performClick();
        assertEquals(LocalPlayerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void youtubeConcertSendsItsLinkToTheBrowserOrTheYoutubeApp() {
        Activity main = main();
        // The list opens a YouTube concert in YoutubeConcertActivity, not the usual detail page.
        Activity page = open(main, "youtube").get();
        assertTrue(page instanceof YoutubeConcertActivity);

        page.findViewById(R.id.youtube_concert_button_play).performClick();
        // With no YouTube app known to the package manager, the click sends a VIEW intent carrying
        // the web link.
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://youtu.be/LocalTest01", sent.getDataString());

        // Registering a launchable activity in the YouTube app's package is what makes the second
        // click choose the app's scheme.
        ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.Main");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(youtube);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(youtube, launcher);
        page.findViewById(R.id.youtube_concert_button_play).performClick();
        // The same video id, now under the vnd.youtube scheme.
        assertEquals("vnd.youtube:LocalTest01", shadowOf(page).getNextStartedActivity().getDataString());
    }
}
