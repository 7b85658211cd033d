/*
 * Walks the welcome, log-in and forgotten-password screens under Robolectric against the local
 * backend, creating each user on the server first through the master-key REST call and then
 * reaching the screens from the launcher. Outcomes are read from started intents, toasts, the
 * stored preference, the current Parse user and the mail files the backend writes under
 * target/mail. User names are made unique with System.nanoTime, so runs against the same server
 * never meet an old account. The After hook logs out so a session cannot pass to the next test,
 * and ProfileTest, SettingsTest and SignUpTest reuse newUser, welcome and PASSWORD.
 */
package se.garvera.play.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import se.garvera.play.TestSupport;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.ui.login.LoginActivity;
import se.garvera.play.ui.login.PrivacyPolicyAgreementActivity;
import se.garvera.play.util2.PreferenceHelper;
import se.kh.play.R;

/** Issue 8, J21-J23: the welcome screen, log-in with the remembered user name, and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Every account newUser makes gets this password, so ProfileTest.logIn can sign in with it.
     */
    static final String PASSWORD = "secret-pass";

    /** A new user on the server (user name = e-mail), made through the REST API with the master key. */
    static String newUser(String fields) {
        // The nanosecond clock gives a new name per call; the same string serves as user name and
        // e-mail.
        String name = "x" + System.nanoTime() + "@example.com";
        try {
            // fields is parsed as JSON and then username, email and password are set, so callers
            // only add extra columns such as accountType or validTo. The reply is not used; a
            // failed request already ends the test as an AssertionError inside serverRequest.
            TestSupport.serverRequest("POST", "users",
                    new JSONObject(fields).put("username", name).put("email", name).put("password", PASSWORD));
            return name;
        } catch (JSONException e) {
            // Only a malformed fields string can throw here; wrapping it lets callers skip a
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /** Launcher -> main screen -> its log-in item -> welcome screen. */
    static Activity welcome() {
        // launch builds the launcher activity and next builds the activity it starts, which must
        // be the main screen.
        Activity main = TestSupport.next(TestSupport.launch());
        assertTrue(main instanceof MainActivity);
        // The shadow fires the options item as a tap would, and the activity it starts is taken by
        // the next call.
        shadowOf(main).clickMenuItem(R.id.action_login);
        return TestSupport.next(main);
    }

    /**
     * Extends welcome by the Log in button, so the result is whatever that button starts.
     */
    static Activity loginScreen() {
        Activity welcome = welcome();
        welcome.findViewById(R.id.activity_welcome_button_login).performClick();
        return TestSupport.next(welcome);
    }

    /**
     * Text is set directly with no trimming, so tests can pass blanks or padded names to check the
     * screen's own handling.
     */
    static void type(Activity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.activity_login_username)).setText(name);
        ((EditText) activity.findViewById(R.id.activity_login_password)).setText(password);
    }

    static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view whose text matches; the first is taken, and an
        // empty list throws IndexOutOfBoundsException, which fails the test.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static void waitForToast(String text) {
        // The toast follows a background server call, so it is polled; before any toast the latest
        // text is null, which equals handles.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void logOut() {
        // Clearing the current user keeps each test starting logged out.
        ParseUser.logOut();
    }

    @Test
    public void welcomeScreenLeadsToLogInAndSignUp() {
        Activity welcome = welcome();
        assertTrue(welcome instanceof WelcomeActivity);
        // Reached from the main menu, the welcome screen hides Done; the intro path in
        // SettingsTest shows the other layout.
        assertEquals(View.GONE, welcome.findViewById(R.id.activity_welcome_button_done).getVisibility());
        welcome.findViewById(R.id.activity_welcome_button_signup).performClick();
        assertTrue(TestSupport.next(welcome) instanceof PrivacyPolicyAgreementActivity);
        // The same welcome instance is used twice, since next consumes each started intent in
        // turn.
        welcome.findViewById(R.id.activity_welcome_button_login).performClick();
        assertTrue(TestSupport.next(welcome) instanceof LoginActivity);
    }

    @Test
    public void goodLogInReachesDispatchAndTheNextLogInScreenShowsTheRememberedName() {
        String name = newUser("{\"accountType\": 0}");
        Activity login = loginScreen();
        // Spaces around the name show the screen trims it: the user found later equals the bare
        // name.
        type(login, " " + name + " ", PASSWORD);
        login.findViewById(R.id.activity_login_button_login).performClick();
        // peek leaves the intent queued, so it can be checked below and then built by next.
        waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);

        Intent dispatch = shadowOf(login).peekNextStartedActivity();
        assertEquals(DispatchActivity.class.getName(), dispatch.getComponent().getClassName());
        // Masking keeps only these two flags and demands both, so the log-in screens are cleared
        // from the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                dispatch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The inner next builds DispatchActivity, the outer one the activity dispatch starts.
        assertTrue(TestSupport.next(TestSupport.next(login)) instanceof MainActivity);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());

        // Kept encrypted (AesKeyVault's key, wrapped by the AndroidKeyStore pair), shown by the next log-in screen.
        String stored = PreferenceHelper.getStringFromPreference(RuntimeEnvironment.getApplication(), "ENCRYPTED_USER_NAME");
        // The stored value must exist and must not hold the plain name, which shows it is kept
        // encrypted.
        assertFalse(stored.isEmpty() || stored.contains(name));
        // A new log-in screen started directly fills both fields from what the last good log-in
        // stored.
        Activity next = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertEquals(name, ((EditText) next.findViewById(R.id.activity_login_username)).getText().toString());
        assertEquals(PASSWORD, ((EditText) next.findViewById(R.id.activity_login_password)).getText().toString());
    }

    @Test
    public void blankFieldsAndAWrongPasswordShowTheirToasts() {
        Activity login = loginScreen();
        View button = login.findViewById(R.id.activity_login_button_login);
        type(login, "", "");
        button.performClick();
        // The blank checks run before any request, so each toast is there at once and needs no
        // wait; a single space also counts as blank.
        assertEquals("Please enter your e-mail address and a password", ShadowToast.getTextOfLatestToast());
        type(login, "someone@example.com", " ");
        button.performClick();
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        type(login, " ", "pass");
        button.performClick();
        assertEquals("Please enter your e-mail address", ShadowToast.getTextOfLatestToast());

        // A real account with a wrong password reaches the server, whose error text is toasted
        // after the background call.
        type(login, newUser("{}"), "wrong-pass");
        button.performClick();
        waitForToast("Invalid username/password.");
        assertTrue(ParseUser.getCurrentUser() == null && shadowOf(login).peekNextStartedActivity() == null);
    }

    @Test
    public void forgottenPasswordMakesTheServerWriteAResetMail() throws Exception {
        String name = newUser("{}");
        // Start time bounds the age of the mail file; one second of slack allows for coarse file
        // timestamps.
        long start = System.currentTimeMillis();
        Activity login = loginScreen();
        type(login, name, "");
        withText(login, "Forgot password?").performClick();
        waitForToast("An e-mail with a link to reset your password has been sent.");

        // The backend names each mail file ending in -address.txt, and the unique address means
        // exactly one match is expected.
        File[] mails = new File("target/mail").listFiles((dir, file) -> file.endsWith("-" + name + ".txt"));
        assertEquals(1, mails.length);
        assertTrue(mails[0].lastModified() >= start - 1000);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8);
        // The mail text is the assertion message, so a failure shows what was written.
        assertTrue(mail, mail.contains("To: " + name) && mail.contains("http://127.0.0.1:1337/parse/"));
    }

    @Test
    public void forgottenPasswordOfABlankOrUnknownAddressShowsTheError() {
        Activity login = loginScreen();
        // A blank address is rejected on the device before any request, so the toast is checked at
        // once.
        type(login, " ", "");
        withText(login, "Forgot password?").performClick();
        assertEquals("Please enter your e-mail address", ShadowToast.getTextOfLatestToast());
        type(login, "nobody" + System.nanoTime() + "@example.com", "");
        withText(login, "Forgot password?").performClick();
        // The unknown address is sent to the server, whose error follows a fixed prefix;
        // String.valueOf turns a missing toast into "null" so startsWith cannot throw.
        waitFor("the error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Something went wrong: "));
    }
}
