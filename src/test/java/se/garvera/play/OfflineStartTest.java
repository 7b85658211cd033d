/*
 * Checks the empty start. After TestSupport.install, the shadowed connectivity manager reports no
 * active network, and the main screen is reached through AppStartTest.startMain. The test then
 * waits for the no-concerts toast and confirms that AppState holds no concerts.
 */
package se.garvera.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.garvera.play.util2.AppState;
import se.kh.play.R;

/** J2's empty case: the first start of the app (nothing stored yet) without a connection finds no concerts and says so. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {
    @Test
    public void firstStartWithoutAConnectionShowsNoConcerts() {
        TestSupport.install();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before any activity starts.
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity main = AppStartTest.startMain();
        String noConcerts = main.getString(R.string.no_concerts);
        TestSupport.waitFor("the no-concerts toast", () -> noConcerts.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AppState.getInstance().getAllConcerts().size());
    }
}
