/*
 * Drives the settings list row by row through ProfileTest.clickRow and checks, for each row, the
 * fragment shown, the activity started or the intent sent. Mail rows only send when some activity
 * handles a mailto SENDTO intent, so installMailApp registers one in the package manager shadow.
 * The video quality test follows a choice into AppState and the stored preference and then reopens
 * the screen. Every test starts from TestSupport.launch on the main screen with the Settings tab
 * open.
 */
package se.garvera.play.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import se.garvera.play.TestSupport;
import se.garvera.play.component.ChoiceButton;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.feedback.dialog.FeedbackDialog;
import se.garvera.play.ui.login.PrivacyPolicyActivity;
import se.garvera.play.ui.profile.ProfileFragment;
import se.garvera.play.ui.profile.VideoQualityFragment;
import se.garvera.play.util2.AppState;
import se.garvera.play.util2.PreferenceHelper;
import se.kh.play.R;

/** Issue 8, J26: the settings rows, the video quality choice and the feedback dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Positions used below: 0 profile, 1 video quality, 2 feedback, 3 rate, 4 intro, 5 privacy
     * policy, 6 mail.
     */
    static final int LIST = R.id.frag_settings_recyclerview;

    static Activity settings() {
        Activity main = TestSupport.next(TestSupport.launch());
        main.findViewById(R.id.main_tab_settings).performClick();
        waitFor("the settings", () -> main.findViewById(LIST) != null);
        return main;
    }

    /** A mail app, as the device would have one. */
    static void installMailApp() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mail);
        // Implicit intents resolve only to activities whose filter has the DEFAULT category, so it
        // is added next to the action and the mailto scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mail, filter);
    }

    @Test
    public void eachRowOpensItsScreenOrSendsItsIntent() throws Exception {
        Activity main = settings();
        ProfileTest.clickRow(main, LIST, 0);
        assertTrue(TestSupport.shown(main) instanceof ProfileFragment);
        // Back pops the profile fragment so the list is shown again.
        main.onBackPressed();

        // With checking on, Robolectric will not start an intent no activity resolves, so the
        // market link records nothing; turned off, the intent is recorded unresolved.
        shadowOf(main.getApplication()).checkActivities(true); // a phone without an app store: the rate row does nothing
        ProfileTest.clickRow(main, LIST, 3);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main.getApplication()).checkActivities(false);
        ProfileTest.clickRow(main, LIST, 3);
        assertEquals("market://details?id=se.kh.play", shadowOf(main).getNextStartedActivity().getDataString());
        ProfileTest.clickRow(main, LIST, 4);
        Activity intro = TestSupport.next(main);
        assertTrue(intro instanceof WelcomeActivity);
        // The intro path hides Log in and shows Done, the reverse of the path from the main menu
        // in LoginTest.
        assertEquals(View.GONE, intro.findViewById(R.id.activity_welcome_button_login).getVisibility());
        intro.findViewById(R.id.activity_welcome_button_done).performClick();
        assertTrue(intro.isFinishing());
        ProfileTest.clickRow(main, LIST, 5);
        assertTrue(TestSupport.next(main) instanceof PrivacyPolicyActivity);

        // Activity checking is off here, yet nothing starts, so the app itself looks for a mail
        // handler before sending.
        ProfileTest.clickRow(main, LIST, 6);
        assertNull("no mail app, no intent", shadowOf(main).getNextStartedActivity());
        installMailApp();
        ProfileTest.clickRow(main, LIST, 6);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The @ in the address comes out percent-encoded in the mailto data.
        assertEquals("mailto:info%40concerthall.example", mail.getDataString());
        // The expected subject uses decomposed letters, a base letter followed by a combining
        // mark, so a precomposed string would not be equal.
        assertEquals("Fra\u030an app-anva\u0308ndare Exempelappen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theVideoQualityChoiceIsKept() {
        Activity main = settings();
        ProfileTest.clickRow(main, LIST, 1);
        assertTrue(TestSupport.shown(main) instanceof VideoQualityFragment);
        ChoiceButton choice = main.findViewById(R.id.choice_download);
        // On a fresh install the download choice shows index 1; tapping choice1 sets streaming
        // quality 1 in AppState.
        assertEquals(1, choice.getSelectedIndex());
        choice.findViewById(R.id.choice1).performClick();
        assertEquals(1, AppState.getInstance().getStreamingQuality());

        main.onBackPressed();
        waitFor("the settings again", () -> main.findViewById(LIST) != null);
        // The -1 default tells a stored 1 apart from no value at all.
        assertEquals(1, PreferenceHelper.getIntFromPreference(main, "STREAMING_QUALITY", -1));
        ProfileTest.clickRow(main, LIST, 1);
        // Reopened, the screen shows index 0 for the stored quality of 1.
        assertEquals(0, ((ChoiceButton) main.findViewById(R.id.choice_download)).getSelectedIndex());
    }

    @Test
    public void theFeedbackDialogHandsTheTextToTheMailApp() {
        installMailApp();
        Activity main = settings();
        ProfileTest.clickRow(main, LIST, 2);
        // The dialog is found among the activity's fragments; get throws when none is a
        // FeedbackDialog.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedbackDialog).findFirst().get();
        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.dialog_feedback_text)).setText("More Brahms, please.");
        view.findViewById(R.id.dialog_feedback_send).performClick();
        // The intent is read only once the dialog has left the fragment manager.
        waitFor("the dialog to close", () -> !dialog.isAdded());

        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info%40concerthall.example", mail.getDataString());
        assertEquals("Feedback from an app user", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("More Brahms, please.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
