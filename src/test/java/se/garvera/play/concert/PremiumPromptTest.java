/*
 * Signs up a user whose yearly subscription ended a day ago and starts the app, then checks the
 * expiry toast, that the server row falls back to the NORMAL level, and that the delayed prompt's
 * OK opens the buy-premium page.
 */
package se.garvera.play.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import se.garvera.play.TestSupport;
import se.garvera.play.config.AccountType;
import se.garvera.play.ui.premium.BuyPremiumFragment;
import se.kh.play.R;

/** Issue 4, J5: an expired premium account on the concert list, and the buy-premium prompt. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPromptTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void expiredPremiumFallsBackToNormalAndThePromptOpensBuyPremium() throws Exception {
        Activity main = ConcertSearchTest.startAsNewUser(u -> {
            u.put("accountType", AccountType.YEARLY_SUBSCRIPTION.getLevel());
            // validTo lies one day in the past, so the subscription has already run out at
            // start-up.
            u.put("validTo", new Date(System.currentTimeMillis() - DAY));
        });
        assertEquals(main.getString(R.string.premium_expired), ShadowToast.getTextOfLatestToast());
        String where = new JSONObject().put("username", ParseUser.getCurrentUser().getUsername())
                .put("accountType", AccountType.NORMAL.getLevel()).toString();
        // One matching row means the app has saved the downgrade to the server.
        TestSupport.waitFor("the account saved as NORMAL", () -> TestSupport.serverRows("_User", where).length() == 1);

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the prompt's delay
        // The popup is shown only after the looper has run past the prompt's delay.
        assertTrue(popup() != null && popup().isShowing());
        assertEquals(main.getString(R.string.premium_run_out_of_time),
                ((TextView) popup().getContentView().findViewById(R.id.popup_window_alert_textview_content)).getText().toString());
        // Tapping OK on the popup leads to the buy-premium fragment.
        popup().getContentView().findViewById(R.id.popup_window_alert_textview_ok).performClick();
        TestSupport.waitFor("the buy-premium page", () -> TestSupport.shown(main) instanceof BuyPremiumFragment);
    }
}
