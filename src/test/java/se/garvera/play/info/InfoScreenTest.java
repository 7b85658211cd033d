/*
 * Drives the information tab of the launched app and checks three things: where each row leads,
 * how the ticket page and the rows behave once the shadow connectivity manager reports no active
 * network, and what the banner shows after a partner account logs in. Each helper follows an
 * interaction by idling the main looper, so that fragment transactions and clicks have settled
 * before any assertion. infoRows re-enters the tab and returns only once the first row holder is
 * bound. The @After hook logs out the Parse user so that the partner log-in cannot carry over into
 * the next test.
 */
package se.garvera.play.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garvera.play.TestSupport.sampleId;
import static se.garvera.play.TestSupport.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.garvera.play.TestSupport;
import se.garvera.play.config.ExternalLinkType;
import se.garvera.play.ui.WebpageFragment;
import se.garvera.play.ui.info.InfoFragment;
import se.garvera.play.util2.PreferenceHelper;
import se.garvera.play.util2.UrlLinks;
import se.kh.play.R;

/** Issue 9, J28: the information screen, its pages, the ticket page and the partner banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreenTest {

    /**
     * Runs after every test; without it the cached current user from the partner log-in would
     * still be logged in when the next test launches.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Runs every task queued on the main looper, so the fragment commits and view updates a click
     * posted have happened before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches from the launcher and follows the next started activity, which is the main screen.
     */
    static Activity main() {
        return TestSupport.next(TestSupport.launch());
    }

    /**
     * Clicking the tab again lets callers use this after popping back from a web page. The wait on
     * position 0 is needed because holders are bound only after layout, and
     * findViewHolderForAdapterPosition returns null until then.
     */
    static RecyclerView infoRows(Activity main) {
        main.findViewById(R.id.main_tab_information).performClick();
        idle();
        assertTrue(TestSupport.shown(main) instanceof InfoFragment);
        RecyclerView rows = main.findViewById(R.id.frag_info_recyclerview);
        waitFor("the rows", () -> rows.findViewHolderForAdapterPosition(0) != null);
        return rows;
    }

    /**
     * The holder at position n must already be bound; otherwise the lookup returns null and the
     * chained call throws NullPointerException.
     */
    static void tap(RecyclerView rows, int n) {
        rows.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.row_layout).performClick();
        idle();
    }

    /**
     * Takes the next started activity off the shadow queue, so a second call sees the one after
     * it; if nothing was started, the getAction call throws rather than failing an assertion.
     */
    static Intent browserOpened(Activity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /**
     * With the active network info set to null, getActiveNetworkInfo returns null, and the later
     * toasts show that the app treats this as offline.
     */
    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void rowsOpenTheirPageAndTheConcertsRowTheBrowser() {
        Activity main = main();
        RecyclerView rows = infoRows(main);
        // With no partner logged in, the banner shows the plain info_text string.
        assertEquals(main.getString(R.string.info_text), ((TextView) main.findViewById(R.id.banner_text)).getText().toString());
        List<String> names = new ArrayList<>();
        // Reads every row's label; all six holders must be bound, which the tall h1200dp screen in
        // @Config allows.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textview)).getText().toString());
        }
        assertEquals(Arrays.asList("Concerts and tickets", "Home page", "Newsletter", "Facebook", "Instagram", "YouTube"), names);

        // Expected URLs for rows 1 to 5 in display order: row 1, "Home page", maps to pages[0].
        // Row 0 is left out because it opens the browser instead of a web page.
        String[] pages = {UrlLinks.getHomeUrl(), UrlLinks.getNewsletterUrl(), UrlLinks.getFacebookUrl(),
                UrlLinks.getInstagramUrl(), UrlLinks.getYoutubeUrl()};
        // After each page check the back stack is popped and the rows are fetched again, because
        // the old RecyclerView reference belongs to the view of the replaced fragment.
        for (int i = 1; i < names.size(); i++) {
            tap(rows, i);
            assertTrue(TestSupport.shown(main) instanceof WebpageFragment);
            String url = shadowOf((WebView) main.findViewById(R.id.fragment_webpage_webView)).getLastLoadedUrl();
            assertEquals(pages[i - 1], url);
            // Catches getters that return an empty string; in that case the equality check alone
            // would pass.
            assertFalse(url.isEmpty());
            ((FragmentActivity) main).getSupportFragmentManager().popBackStack();
            idle();
            rows = infoRows(main);
        }

        // Row 0 leaves InfoFragment in place and fires an ACTION_VIEW intent whose data is the
        // concerts URL.
        tap(rows, 0);
        assertEquals(UrlLinks.getConcertsUrl(), browserOpened(main).getDataString());
        assertTrue(TestSupport.shown(main) instanceof InfoFragment);
    }

    @Test
    public void ticketPageBuyOpensTheConcertsPageAndOfflineEveryLinkToasts() {
        // The ticket page is built by hand and placed into content_frame with commitNow, so its
        // views exist before the findViewById calls.
        Activity main = main();
        // Nothing in the app opens the ticket page yet: it is hosted here as a caller would.
        WebpageFragment ticketPage = new WebpageFragment();
        Bundle arguments = new Bundle();
        // The fragment picks the page it shows from the integer code stored under ARG_WEBPAGE_KEY.
        arguments.putInt(WebpageFragment.ARG_WEBPAGE_KEY, ExternalLinkType.GSO_BUY_TICKETS.getCode());
        ticketPage.setArguments(arguments);
        ((FragmentActivity) main).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ticketPage).commitNow();
        // On this page the WebView is GONE and a buy button is shown instead.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_webpage_webView).getVisibility());
        View buy = main.findViewById(R.id.fragment_webpage_buttonBuy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        assertEquals(UrlLinks.getConcertsUrl(), browserOpened(main).getDataString());

        // Offline, the same button shows a toast and starts nothing. The assertNull also proves
        // that browserOpened already consumed the online intent.
        goOffline();
        buy.performClick();
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Clears the latest toast, so the next check can pass only if the info row shows its own
        // toast.
        ShadowToast.reset();
        RecyclerView rows = infoRows(main);
        // Offline, row 1 stays on InfoFragment instead of opening its page, and row 0 then starts
        // no browser.
        tap(rows, 1);
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.shown(main) instanceof InfoFragment);
        tap(rows, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void partnerAccountSeesItsPartnersTextAndImage() {
        // Log in as the partner account: launcher -> main screen -> log-in item -> welcome -> log in.
        Activity main = main();
        // Each TestSupport.next takes the activity started by the previous step, so the clicks
        // must happen in this order.
        shadowOf(main).clickMenuItem(R.id.action_login);
        Activity welcome = TestSupport.next(main);
        welcome.findViewById(R.id.activity_welcome_button_login).performClick();
        Activity login = TestSupport.next(welcome);
        ((EditText) login.findViewById(R.id.activity_login_username)).setText("partner@example.com");
        ((EditText) login.findViewById(R.id.activity_login_password)).setText("partner-pass");
        login.findViewById(R.id.activity_login_button_login).performClick();
        // The log-in runs in the background. peek waits without consuming the started activity,
        // which TestSupport.next then takes; two next calls lead on to the partner's main screen.
        waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity partnerMain = TestSupport.next(TestSupport.next(login));

        // The log-in's partner sync keeps the partner and its image on the device.
        String partnerId = sampleId("partners", "active");
        Context app = RuntimeEnvironment.getApplication();
        // partnerId is the id of the sample row "active" in "partners". The image is saved as a
        // preference under that id with "partner.png" appended, and an empty value means it is not
        // saved yet.
        waitFor("the partner image", () -> !PreferenceHelper.getStringFromPreference(app, partnerId + "partner.png").isEmpty());
        // A ParseException from the local datastore, such as before the object is stored, counts
        // as not yet kept, and the wait goes on.
        waitFor("the partner kept", () -> {
            try {
                return ParseQuery.getQuery("Partner").fromLocalDatastore().get(partnerId) != null;
            } catch (ParseException e) {
                return false;
            }
        });

        infoRows(partnerMain);
        TextView text = partnerMain.findViewById(R.id.banner_text);
        // Polled because the banner text is set only once the stored partner has loaded.
        waitFor("the partner text", () -> "Welcome, Orchestra Friends!".equals(text.getText().toString()));
        ImageView image = partnerMain.findViewById(R.id.banner_imageview);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Glide swaps the placeholder for the stored partner image (solid rgb 0, 90, 160 in the sample data, give or take the PNG round trips).
        waitFor("the partner image in the banner", () -> image.getDrawable() instanceof LayerDrawable);
        LayerDrawable layers = (LayerDrawable) image.getDrawable();
        // Draws the top layer into a 4 by 4 bitmap and samples pixel (2, 2), away from the edges.
        Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Drawable partnerImage = layers.getDrawable(layers.getNumberOfLayers() - 1);
        partnerImage.setBounds(0, 0, 4, 4);
        partnerImage.draw(new Canvas(shown));
        int pixel = shown.getPixel(2, 2);
        // Each channel must be within 8 of the expected value; for example, green 86 passes
        // because |86 - 90| = 4. The hex pixel string is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) < 8 && Math.abs(Color.green(pixel) - 90) < 8
                && Math.abs(Color.blue(pixel) - 160) < 8);
    }
}
