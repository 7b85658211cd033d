package se.garvera.play.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import se.garvera.play.config.AppConstants;
import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.ui.MainActivity;

/**
 * The launcher, also reached after log-in and sign-up. Records the start of the anonymous trial
 * on the first run, makes sure the download manager has its context, then opens MainActivity.
 */
public class DispatchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UserHelper.isTrialExpired reads this long (epoch ms) from the app's preferences file.
        SharedPreferences preferences = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        String trialKey = "APP_TRIAL_START_DATE";
        if (!preferences.contains(trialKey)) {
            preferences.edit().putLong(trialKey, System.currentTimeMillis()).commit();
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
