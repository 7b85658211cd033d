/*
 * Thin typed wrappers around the app's single SharedPreferences file named by
 * AppConstants.PREFS_NAME, fetched by name on every call. Each write ends with commit, so the
 * change is on disk when the method returns. Reads supply defaults: strings fall back to "", longs
 * to 0 and floats to 0.5, while ints, booleans and one string variant take a caller default.
 * Several reads log their key and value.
 */
package se.garvera.play.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

import se.garvera.play.config.AppConstants;

public class PreferenceHelper {

    public static void removeFromPreference(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
        Log.d("Preference", "Delete : " + key);
    }

    public static boolean getBooleanFromPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        boolean r = preferences.getBoolean(key, defaultValue);
        Log.d("Preference","getIntFromPreference:(" +key + "," + r + ")");
        return r;
    }

    public static long getLongFromPreference(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0, which FavoritesSync treats as never saved.
        return preferences.getLong(key, 0);
    }

    public static float getFloatFromPreference(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        float r = preferences.getFloat(key, 0.5f);
        Log.d("Preference","getFloatFromPreference:(" +key + "," + r + ")");
        return r;
    }

    public static String getUrlFromPreference(Context context, String key) {
        // URLs live under the key plus "_url", so "cover" is stored at "cover_url"; pair with
        // saveUrlInPreference.
        return getStringFromPreference(context,  key + "_url");
    }

    public static int getIntFromPreference(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        int r = preferences.getInt(key, defaultValue);
        Log.d("Preference","getIntFromPreference:(" +key + "," + r + ")");
        return r;
    }

    public static String getStringFromPreference(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key gives "", so callers test for an empty string rather than null.
        String result = preferences.getString(key, "");
        Log.d("Utils","getStringFromPreference:("+key + "," +result+")");

        return result;
    }

    public static String getStringFromPreferenceWithDefault(Context context, String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

        String result = preferences.getString(key, defaultValue);
        Log.d("Preference","getStringFromPreference:("+key + "," +result+")");

        return result;
    }

    public static boolean isLongEnough(String s) {
        // True only for strings of 15 or more characters; e.g. a 14-character string gives false.
        if (s == null || s.isEmpty()) return false;
        if (s.length() <= 14) return false;
        return true;
    }

    public static void saveBooleanInPreference(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    public static void saveDateInPreference(Context context, Date value, String key) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the date as epoch milliseconds, read back with getLongFromPreference.
        editor.putLong(key, value.getTime()).apply();
        editor.commit();
    }

    public static void saveFloatInPreference(Context context, String key, float value) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void saveUrlInPreference(Context context, String key, String value) {
        saveInPreference(context, key + "_url", value);
    }

    public static void saveIntInPreference(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveInPreference(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        // null is saved as "", so a later read cannot tell a cleared value from a missing key.
        if (value == null) {
            value = "";
        }
        editor.putString(key, value);
        editor.commit();

        Log.d("Preference","Save: " + key +  "="+ value);
    }
}
