package se.garvera.play.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import se.garvera.play.config.AppConstants;
import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.ui.MainActivity;
import se.garvera.play.util2.PreferenceHelper;

/**
 * The launcher, also reached after log-in and sign-up. Records the start of the anonymous trial
 * on the first run, makes sure the download manager has its context, then opens MainActivity.
 */
public class DispatchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UserHelper.isTrialExpired reads this date back; 0 means it was never saved.
        String trialKey = AppConstants.TrialConstants.KEY_TRIAL_START_DATE;
        if (PreferenceHelper.getLongFromPreference(this, trialKey) == 0) {
            PreferenceHelper.saveDateInPreference(this, new Date(), trialKey);
        }

        // MyApplication initialises it only for a cached user; anonymous users need it too.
        DownloadCacheManager manager = DownloadCacheManager.getInstance();
        if (manager.getContext() == null) {
            manager.init(getApplicationContext());
        }

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
