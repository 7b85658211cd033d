/*
 * Drives the app under Robolectric against a Parse server to check the calendar tab, a concert's
 * calendar page and the refresh that a new messaging token starts. The static helpers open the
 * main screen from the launcher, tap the Calendar tab, wait for its rows and follow the coming
 * live concert's row to its page. Tests compare what the screen shows with rows read straight from
 * the server. To see which intent the add-to-calendar button sends, tests register fake calendar
 * activities in the shadow package manager. The test that adds a concert on the server deletes it
 * in a finally block, whatever the assertions do.
 */
package se.garvera.play.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.sampleId;
import static se.garvera.play.TestSupport.serverRows;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import se.garvera.play.TestSupport;
import se.garvera.play.concert.ConcertSearchTest;
import se.garvera.play.config.BroadcastActions;
import se.garvera.play.model.Concert;
import se.garvera.play.service.push.GSOFirebaseMessagingService;
import se.garvera.play.service.push.NotificationChannels;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.calendar.CalendarDetailActivity;
import se.garvera.play.ui.concert.ConcertListFragment;
import se.garvera.play.util2.AppState;
import se.garvera.play.util2.PlayConfig;
import se.kh.play.R;

/** Issue 6, J14-J16: the calendar of coming concerts, a concert's calendar page with add-to-calendar, and push. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @Before
    public void freshProcess() {
        // Each test starts as a new process does, without the user and state the test before left in the singletons.
        ParseUser.logOut();
        TestSupport.freshProcess();
    }

    /** Starts the app from the launcher, waits for the concert list and taps the Calendar tab. */
    static Activity openCalendar() {
        // The launched activity forwards to the main screen, and next follows that started intent.
        // The wait then holds until AppState has concerts, so the tab is tapped only after the
        // first fetch.
        Activity main = TestSupport.next(TestSupport.launch());
        waitFor("the concerts", () -> !AppState.getInstance().getAllConcerts().isEmpty());
        return tapCalendar(main);
    }

    static Activity tapCalendar(Activity main) {
        main.findViewById(R.id.main_tab_calendar).performClick();
        // The calendar fragment's text view shows that the tab switched; it exists before any row
        // is loaded.
        waitFor("the calendar", () -> main.findViewById(R.id.fragment_calendar_list_textView) != null);
        return main;
    }

    static ListView rows(Activity main) {
        ListView list = main.findViewById(android.R.id.list);
        // The adapter stays null until a fetch succeeds, and the wait also needs at least one row.
        // An empty or failed calendar therefore cannot pass here, which is why the failing-fetch
        // test checks the null adapter directly.
        waitFor("the calendar rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the row of the sample's coming live concert and follows to the page it opens. */
    static Activity openLiveConcertPage(Activity main) {
        ListView list = rows(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by objectId, not by position, because their order follows the
            // server's availableFrom times.
            if (((Concert) list.getAdapter().getItem(i)).getObjectId().equals(sampleId("concerts", "liveFuture"))) {
                // The row view comes from the adapter itself, and position and id are both i, as
                // the list's click listener expects.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // The row click starts the detail activity; next builds it from that started
                // intent.
                Activity page = TestSupport.next(main);
                TextView title = page.findViewById(R.id.activity_calendar_detail_textview_title);
                // The title stays empty until the page has loaded its concert.
                waitFor("the concert", () -> title.getText().length() > 0);
                return page;
            }
        }
        // Reached only when no row carries the live concert's id.
        throw new AssertionError("the coming live concert is not in the calendar");
    }

    /** Adds an app whose activity takes this calendar action, as a calendar app installed on the phone. */
    static void installCalendarApp(String action, boolean exported) {
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The class name ends with the action, so an INSERT handler and an EDIT handler are
        // separate components. A second call with the same action reuses the one already present.
        ComponentName calendar = new ComponentName("com.example.calendar", "com.example.calendar." + action);
        ActivityInfo info = apps.addActivityIfNotPresent(calendar);
        // Passing false adds an activity that another app does not export, which the button must
        // not start.
        info.exported = exported;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter needs the content scheme and the default category to match an intent whose
        // data is Events.CONTENT_URI when it is started with startActivity.
        filter.addDataScheme("content");
        apps.addIntentFilterForActivity(calendar, filter);
    }

    @Test
    public void calendarTabShowsTheServersComingConcertsSoonestFirst() throws Exception {
        // Taken before the app starts, so the server query's cutoff is no later than the one the
        // app uses.
        String now = Instant.now().toString();
        Activity main = openCalendar();
        ListView list = rows(main);

        // A Parse where clause: availableFrom greater than a Date given in ISO form.
        JSONArray coming = serverRows("Concert", "{\"availableFrom\":{\"$gt\":{\"__type\":\"Date\",\"iso\":\"" + now + "\"}}}");
        List<JSONObject> expected = new ArrayList<>();
        for (int i = 0; i < coming.length(); i++) expected.add(coming.getJSONObject(i));
        // The iso strings share one UTC format, so comparing them as text orders them by time; for
        // example a value on the 1st of a month sorts before the same time on the 2nd.
        expected.sort((a, b) -> a.optJSONObject("availableFrom").optString("iso")
                .compareTo(b.optJSONObject("availableFrom").optString("iso")));
        List<String> titles = new ArrayList<>();
        for (JSONObject row : expected) titles.add(row.getString("title"));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(((Concert) list.getAdapter().getItem(i)).getTitle());
        // Checks that the sample's coming concerts are in the server's answer, so the equality
        // below cannot pass on two empty lists.
        assertTrue(titles.toString(), titles.contains("Piano Concerto No. 2") && titles.contains("Live: Evening Symphony"));
        // Equal lists check both which concerts are shown and the soonest-first order.
        assertEquals(titles, shown);

        View first = list.getAdapter().getView(0, null, list);
        assertEquals(titles.get(0), ((TextView) first.findViewById(R.id.calendar_cell_textViewTitle)).getText().toString());
        // The time cell starts with the available_on text and a space.
        assertTrue(((TextView) first.findViewById(R.id.calendar_cell_textViewTime)).getText().toString()
                .startsWith(main.getString(R.string.available_on) + " "));
    }

    @Test
    public void aRowOpensItsPageWhoseCalendarButtonInsertsTheEvent() throws Exception {
        Activity page = openLiveConcertPage(openCalendar());
        assertTrue(page instanceof CalendarDetailActivity);
        assertEquals(page.getString(R.string.menu_calendar), page.getTitle().toString());
        // Querying by objectId returns that single row, whose fields the page and the intent must
        // match.
        JSONObject row = serverRows("Concert", new JSONObject().put("objectId", sampleId("concerts", "liveFuture")).toString())
                .getJSONObject(0);
        assertEquals(row.getString("title"), ((TextView) page.findViewById(R.id.activity_calendar_detail_textview_title)).getText().toString());
        // The genre follows the duration once.
        assertEquals("2 " + page.getString(R.string.hour) + ", Symphony",
                ((TextView) page.findViewById(R.id.media_duration)).getText().toString());

        // Installed before the tap, because with no matching activity the button starts nothing.
        installCalendarApp(Intent.ACTION_INSERT, true);
        View button = page.findViewById(R.id.activity_calendar_detail_button_calendar);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();

        // getNextStartedActivity returns the intent the button started, or null if none was
        // started.
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, sent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, sent.getData());
        long begin = Instant.parse(row.getJSONObject("availableFrom").getString("iso")).toEpochMilli();
        assertEquals(begin, sent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // duration is in minutes: 120 minutes gives 120 × 60,000 = 7,200,000 ms after the begin
        // time, matching the "2 hour" shown above.
        assertEquals(begin + row.getInt("duration") * 60_000L, sent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals(page.getString(R.string.app_name) + ": " + row.getString("title"),
                sent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(row.getString("description"), sent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals(PlayConfig.getAddress(), sent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void calendarButtonFallsBackToEditAndStartsNoHiddenCalendar() {
        Activity page = openLiveConcertPage(openCalendar());
        View button = page.findViewById(R.id.activity_calendar_detail_button_calendar);

        button.performClick(); // no calendar app: nothing starts, nothing breaks
        assertNull(shadowOf(page).getNextStartedActivity());

        // With only an EDIT handler on the phone, the button sends ACTION_EDIT instead and still
        // fills in the location.
        installCalendarApp(Intent.ACTION_EDIT, true);
        button.performClick();
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, sent.getAction());
        assertEquals(PlayConfig.getAddress(), sent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        installCalendarApp(Intent.ACTION_INSERT, false); // another app's activity that is not exported
        button.performClick();
        // The EDIT handler is still installed, yet once a non-exported INSERT handler exists
        // nothing is started.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void pageOfAConcertAlreadyLoadedShowsItAndItsGenreOnce() {
        Activity main = TestSupport.next(TestSupport.launch());
        // Both lists are awaited because the page is opened directly by id and its genre text
        // comes from the loaded genres.
        waitFor("the concerts and genres", () -> !AppState.getInstance().getAllConcerts().isEmpty()
                && !AppState.getInstance().getGenres().isEmpty());
        // The "key" extra carries the concert's objectId.
        Activity page = TestSupport.start(new Intent(main, CalendarDetailActivity.class)
                .putExtra("key", sampleId("concerts", "symphony")));
        assertEquals("Symphony No. 5", ((TextView) page.findViewById(R.id.activity_calendar_detail_textview_title)).getText().toString());
        // A 35-minute concert is shown in minutes, unlike the two-hour one shown in hours.
        assertEquals("35 " + page.getString(R.string.min) + ", Symphony",
                ((TextView) page.findViewById(R.id.media_duration)).getText().toString());
    }

    @Test
    public void failingFetchShowsNoCalendarUntilAPushAfterTheUserLeftAndCameBackFetchesIt() throws Exception {
        // The user's session ends on the server (logged out elsewhere), so the app's queries fail.
        ParseUser user = new ParseUser();
        // nanoTime gives each run a new username, so the sign-up does not clash with an earlier
        // user.
        user.setUsername("cal" + System.nanoTime() + "@example.com");
        user.setPassword("secret-pass");
        user.signUp();
        // Logging out through the REST endpoint with the user's session token ends the session on
        // the server while the client still holds the token.
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "se.kh.play");
        logout.setRequestProperty("X-Parse-Client-Key", "local-client-key");
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        // 200 confirms the server ended the session before the app starts.
        assertEquals(200, logout.getResponseCode());

        Intent toMain = shadowOf(TestSupport.launch()).getNextStartedActivity();
        // Built through a controller, not next, so the test can later drive pause, stop and resume
        // itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Activity main = tapCalendar(controller.get());
        TextView empty = main.findViewById(R.id.fragment_calendar_list_textView);
        waitFor("the error text", () -> empty.getText().length() > 0);
        assertEquals(main.getString(R.string.no_calendar), empty.getText().toString());
        // After the failed fetch no adapter is set, so the list shows nothing.
        assertNull(((ListView) main.findViewById(android.R.id.list)).getAdapter());

        // The user logs out, so the queries work again, leaves the app and comes back; then a push arrives.
        ParseUser.logOut();
        controller.pause().stop().restart().start().resume();
        // Calling onNewToken on a created service stands in for the messaging service getting a
        // token.
        Robolectric.buildService(GSOFirebaseMessagingService.class).create().get().onNewToken("new-token");
        // rows waits until the fetch has filled the list.
        rows(main);
        // Once rows are shown, the error text is hidden.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void newMessagingTokenMarksDataPendingAndTheCalendarAndListFetchTheServersNewConcert() throws Exception {
        Activity main = openCalendar();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // Both notification channels exist after startup.
        assertNotNull(notifications.getNotificationChannel(NotificationChannels.audioChannelId));
        assertNotNull(notifications.getNotificationChannel(NotificationChannels.newsChannelId));
        ListView list = rows(main);
        int count = list.getAdapter().getCount();
        // Clearing the adapter lets the wait below tell when the calendar has set a new one.
        list.setAdapter(null);
        // The first fetch leaves no data pending, so the flag set below comes from the token.
        assertEquals(false, AppState.getInstance().getHasPendingChanges());

        // An interview published on the server after the start, beginning in a minute: a calendar row and a card.
        JSONObject row = serverRows("Concert", new JSONObject().put("objectId", sampleId("concerts", "interview")).toString())
                .getJSONObject(0);
        // The server assigns these fields, so removing them makes the POST create a new row rather
        // than copy the sample.
        for (String field : new String[]{"objectId", "createdAt", "updatedAt"}) row.remove(field);
        row.put("title", "Added after the start").put("availableFrom",
                new JSONObject().put("__type", "Date").put("iso", Instant.now().plusSeconds(60).toString()));
        String added = TestSupport.serverRequest("POST", "classes/Concert", row).getString("objectId");
        // The finally block deletes the added row even if an assertion fails, so later tests see
        // only the sample.
        try {
            Robolectric.buildService(GSOFirebaseMessagingService.class).create().get().onNewToken("new-token");

            assertTrue(AppState.getInstance().getHasPendingChanges());
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The last broadcast the application sent is the concerts-updated action.
            assertEquals(BroadcastActions.concertsUpdatedAction, sent.get(sent.size() - 1).getAction());
            // The calendar's receiver refreshes, and with data pending that is a fetch, which marks the data synced.
            waitFor("the calendar fetched again", () -> list.getAdapter() != null && !AppState.getInstance().getHasPendingChanges());
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Concert) list.getAdapter().getItem(i)).getObjectId());
            // Exactly one more row than before: the new concert is added once, not duplicated.
            assertEquals(count + 1, ids.size());
            assertTrue(ids.contains(added));

            // The next token's broadcast reaches the open concert list, which fetches from the server too: it shows the
            // title as corrected there, not the copy the calendar's fetch left in the local datastore.
            main.findViewById(R.id.main_tab_concerts).performClick();
            waitFor("the concerts", () -> TestSupport.shown(main) instanceof ConcertListFragment);
            // The PUT changes the title on the server only; the app's copy still has the old
            // title.
            TestSupport.serverRequest("PUT", "classes/Concert/" + added, new JSONObject().put("title", "Corrected"));
            Robolectric.buildService(GSOFirebaseMessagingService.class).create().get().onNewToken("next-token");
            // The list refreshes from the server after the next token, so the corrected title
            // appears.
            waitFor("the new card", () -> ConcertSearchTest.titles(main).contains("Corrected"));
            // The search menu's All shows the refreshed list, each concert once.
            List<String> titles = ConcertSearchTest.titles(main);
            ((MenuItemImpl) ConcertSearchTest.searchMenuItem(ConcertSearchTest.openSearch(main), R.id.action_all)).invoke();
            // All shows the same titles as the refreshed list, with no concert added twice.
            assertEquals(titles, ConcertSearchTest.titles(main));
        } finally {
            TestSupport.serverRequest("DELETE", "classes/Concert/" + added, null);
        }
    }
}
