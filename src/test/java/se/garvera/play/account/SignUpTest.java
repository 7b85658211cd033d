/*
 * Covers sign-up, reached through the welcome screen and the privacy agreement, with no key, a
 * partner key and invalid input. fill types a fresh address and password, optionally ticks the key
 * box and enters a key, then presses sign up; signedUp follows Dispatch to the main screen and
 * reads the new user row back from the server. Keys are checked against the sample data the
 * backend loaded, through sampleId. Each test ends logged out.
 */
package se.garvera.play.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.sampleId;
import static se.garvera.play.TestSupport.serverRows;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import se.garvera.play.TestSupport;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.ui.login.DispatchActivity;
import se.garvera.play.ui.login.PrivacyPolicyActivity;
import se.garvera.play.ui.login.PrivacyPolicyAgreementActivity;
import se.garvera.play.ui.login.SignUpActivity;
import se.kh.play.R;

/** Issue 8, J24: sign-up through the privacy agreement, with and without a partner key. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /** Welcome screen -> Sign up -> the privacy agreement -> Agree. */
    static Activity signUpScreen() {
        Activity welcome = LoginTest.welcome();
        // The sign-up button leads to the agreement first; only Agree there opens the sign-up
        // form.
        welcome.findViewById(R.id.activity_welcome_button_signup).performClick();
        Activity agreement = TestSupport.next(welcome);
        assertTrue(agreement instanceof PrivacyPolicyAgreementActivity);
        agreement.findViewById(R.id.activity_privacy_policy_agreement_button_agree).performClick();
        Activity signUp = TestSupport.next(agreement);
        assertTrue(signUp instanceof SignUpActivity);
        return signUp;
    }

    static String fill(Activity signUp, String key) {
        String name = "x" + System.nanoTime() + "@example.com";
        ((EditText) signUp.findViewById(R.id.activity_signup_username_edit_text)).setText(name);
        ((EditText) signUp.findViewById(R.id.activity_signup_password_edit_text)).setText("new-pass");
        // The key field is used only after the box is ticked, so a null key leaves the box as it
        // is.
        if (key != null) {
            signUp.findViewById(R.id.activity_signup_key_checkbox).performClick();
            ((EditText) signUp.findViewById(R.id.activity_signup_key_edit_text)).setText(key);
        }
        signUp.findViewById(R.id.activity_signup_button_signup).performClick();
        // The name is returned so the caller can query the server for the row it made.
        return name;
    }

    static JSONObject signedUp(Activity signUp, String name, String field) throws Exception {
        // Sign-up ends by starting Dispatch, so the started activity marks that the server
        // answered.
        waitFor("the sign-up", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        Activity dispatch = TestSupport.next(signUp);
        assertTrue(dispatch instanceof DispatchActivity);
        assertTrue(TestSupport.next(dispatch) instanceof MainActivity);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        String where = "{\"username\":\"" + name + "\"}";
        // The row alone is not enough: the wanted field is polled for, as it may be written after
        // the user row exists.
        waitFor("the profile fields", () -> {
            JSONArray rows = serverRows("_User", where);
            return rows.length() == 1 && rows.optJSONObject(0).has(field);
        });
        return serverRows("_User", where).getJSONObject(0);
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    @Test
    public void signUpWithoutKeyCreatesANormalUser() throws Exception {
        Activity signUp = signUpScreen();
        String name = fill(signUp, null);
        JSONObject user = signedUp(signUp, name, "accountType");
        // A keyless sign-up stores account type 0, the address as e-mail, newsletter off and
        // download quality 1.
        assertEquals(0, user.getInt("accountType"));
        assertEquals(name, user.getString("email"));
        assertEquals(false, user.getBoolean("getNewsLetter"));
        assertEquals(1, user.getInt("downloadQuality"));
    }

    @Test
    public void anActivePartnerKeyMakesAPartnerAccount() throws Exception {
        Activity signUp = signUpScreen();
        String name = fill(signUp, "PARTNER-KEY-1");
        JSONObject user = signedUp(signUp, name, "relatedPartnerID");
        // An active key gives account type 4 and links the user to the sample's active partner.
        assertEquals(4, user.getInt("accountType"));
        assertEquals(sampleId("partners", "active"), user.getString("relatedPartnerID"));
        // The campaign's 30 trial days run from the sign-up.
        Instant validTo = Instant.parse(user.getJSONObject("validTo").getString("iso"));
        // validTo must be within two hours of now plus 30 days, which allows for clock drift and
        // server time.
        assertTrue(Math.abs(ChronoUnit.HOURS.between(Instant.now().plus(30, ChronoUnit.DAYS), validTo)) < 2);
    }

    @Test
    public void expiredOrUnknownKeysAndBadFieldsCreateNoUser() {
        Activity signUp = signUpScreen();
        for (String key : new String[] {"PARTNER-KEY-OLD", "NO-SUCH-KEY"}) {
            // Resetting drops the last round's toast, which has the same text and would end the
            // wait at once.
            ShadowToast.reset();
            String name = fill(signUp, key);
            waitFor("the key toast", () -> "The key is wrong or no longer active.".equals(ShadowToast.getTextOfLatestToast()));
            // A refused key must leave no user on the server.
            assertEquals(0, serverRows("_User", "{\"username\":\"" + name + "\"}").length());
            // Clicking the box again unticks it, so fill's own click ticks it on the next round.
            signUp.findViewById(R.id.activity_signup_key_checkbox).performClick();
            ((EditText) signUp.findViewById(R.id.activity_signup_key_edit_text)).setText("");
        }
        ((EditText) signUp.findViewById(R.id.activity_signup_username_edit_text)).setText("not-an-address");
        signUp.findViewById(R.id.activity_signup_button_signup).performClick();
        // A malformed address is refused on the device with no request, so the toast is there at
        // once.
        assertEquals("Please enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        ((EditText) signUp.findViewById(R.id.activity_signup_username_edit_text)).setText("");
        ((EditText) signUp.findViewById(R.id.activity_signup_password_edit_text)).setText("");
        signUp.findViewById(R.id.activity_signup_button_signup).performClick();
        assertEquals("Please enter your e-mail address and a password.", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts started an activity.
        assertEquals(null, shadowOf(signUp).peekNextStartedActivity());
    }

    @Test
    public void thePolicyLinkOpensThePrivacyPolicy() {
        Activity signUp = signUpScreen();
        TextView policy = signUp.findViewById(R.id.activity_signup_textview_accept_policy);
        Spanned text = (Spanned) policy.getText();
        // Exactly one clickable span is expected; calling its onClick acts as a tap on the linked
        // words.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(policy);
        assertTrue(TestSupport.next(signUp) instanceof PrivacyPolicyActivity);
    }
}
