/*
 * Static helpers for an Android app that read screen metrics and derive card and image sizes from
 * them, format dates and playback times, check locale, SIM country and installed packages, show
 * dialogs, popups and toasts, and save or measure bitmaps. The card helpers chain together:
 * getCardWidth takes the dp width from getScreenWidthDp, adjusts it on large screens and turns it
 * back into pixels with dpToPx, and getCardHeight derives from that width. Cast MediaInfo objects
 * are flattened into a Bundle by mediaInfoToBundle and rebuilt by bundleToMediaInfo, and the two
 * share the private key constants, so a key changed in one must change in the other. The class
 * holds only constants; saveDisplaySettings writes image width and thumbnail ratio to preferences
 * through PreferenceHelper.
 */
package se.garvera.play.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.garvera.play.config.AccountType;
import se.garvera.play.config.AppConstants;
import se.garvera.play.config.Partner;
import se.kh.play.R;

public class Utils {

    /**
     * Returns the device name as manufacturer followed by model
     */
    public static String getDeviceName() {
        String model = Build.MODEL;
        String deviceName = Build.MANUFACTURER + " " + model;
        Log.d("Utils", deviceName);
        return deviceName;
    }

    /**
     * Returns the SIM's country code as TelephonyManager gives it; isSwedenLocale checks it for
     * null and compares it case-insensitively with "se".
     */
    public static String getSimCountryCode(Context context) {

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimCountryIso();
    }

    /**
     * Reads the system-wide display metrics rather than a context's, so the value does not depend
     * on which Context the caller holds.
     */
    public static int getSystemScreenHeight() {

        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns width over height scaled by 1000 and cut to an int, keeping three digits of the
     * ratio in integer math: a 1920x1080 landscape screen gives 1920000 / 1080 = 1777, and the
     * same screen in portrait gives 1080000 / 1920 = 562.
     */
    public static int getScreenAspectRatio(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int width = metrics.widthPixels * 1000;
        int height = metrics.heightPixels;

        return width / height;
    }

    /**
     * Keeps only the size bits of screenLayout, so the result can be compared directly with the
     * Configuration.SCREENLAYOUT_SIZE_* constants, as isTablet does.
     */
    public static int getScreenLayoutSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int getScreenWidthDp(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels are divided by the density factor densityDpi / 160 (DENSITY_DEFAULT), so a 1080
        // px wide screen at 480 dpi gives 1080 / 3 = 360 dp. The float cast keeps factors such as
        // 1.5 from being truncated to 1.
        int width = (int) (metrics.widthPixels / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        Log.d("Utils", "Screen width = " + Integer.toString(width));
        return width;
    }

        public static int getSystemScreenWidth() {

        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static String formatDate(Date date) {

        String dateString = "";

        // A null date gives an empty string; otherwise the date uses the MEDIUM style of the
        // default locale, with no time part.
        if (date != null) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            dateString = dateFormat.format(date);
        }

        return dateString;
    }

    /**
     * Returns midnight at the start of the current day in the default time zone, with every field
     * below the day, milliseconds included, set to zero.
     */
    public static Date getStartOfToday() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Bitmap scaleBitmapToScreen(Bitmap bitmap) {

        int width = getSystemScreenWidth();
        // For example, a 1080 px wide screen gives a height of 607. The result is null if scaling
        // throws.
        int height = (int) (width / AppConstants.ASPECT_RATIO_16_9);

        Bitmap scaledBitmap = null;

        try {
            // The target size comes from the system screen width alone, so the bitmap's own
            // proportions are not kept: any input is stretched to full width at 16:9.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return scaledBitmap;
    }

    // Formatting the duration from milliseconds to time string. 108000000 = 30 hrs in ms
    public static String formatDuration(int ms) {

        String durationStr = "00:00";

        // Input from 0 up to six times 30 hours (180 hours) is formatted; anything outside that
        // range, negative included, gives "00:00". Hours are always shown, so 3,725,000 ms becomes
        // 3725 s and 62 minutes, then 1 hour and 2 minutes, leaving 3725 - 120 - 3600 = 5 seconds:
        // "01:02:05".
        if (ms <= 108000000 * 6 && ms >= 0) {
            int duration = ms / 1000;
            int hrs = 0;
            int mins = duration / 60;
            if (mins >= 60) {
                hrs = mins / 60;
                mins -= hrs * 60;
            }
            int secs = duration - (mins * 60) - hrs * 60 * 60;
            durationStr = padTwoDigits(hrs) + ":" + padTwoDigits(mins) + ":" + padTwoDigits(secs);
        }
        return durationStr;
    }

    public static String padTwoDigits(int num) {

        // Values below 10 get a leading zero, so 5 gives "05" while 12 stays "12"; values of 100
        // or more keep all their digits.
        if (num < 10) {
            return "0" + Integer.toString(num);
        } else {
            return Integer.toString(num);
        }
    }

    // Version name of the application with a fixed build number appended
    public static String getAppVersionName(Context context) {

        final String BUILD_NUMBER = "30224";
        String versionName = "";

        try {
            // The package's version name is joined to the fixed build number with a dot, so a
            // version name "2.3" gives "2.3.30224"; if the package is not found, the empty string
            // is returned.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "." + BUILD_NUMBER;
            Log.d("Utils", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Utils", "Version not found");
        }

        return versionName;
    }

    // Get the Vimeo oembed URL from Vimeo share url
    public static String getVimeoOembedUrl(String shareUrl) {

        if (shareUrl.isEmpty()) {
            return "";
        }

        // The id is whatever follows the last slash, so ".../12345" yields "12345", while a URL
        // ending in a slash yields an empty id and thus an empty result; a non-empty id is
        // appended to a fixed oEmbed query whose url parameter is the Vimeo video address.
        int lastSlashIndex = shareUrl.lastIndexOf("/");
        String vimeoId = shareUrl.substring(lastSlashIndex + 1);
        if (vimeoId.length() > 0) {
            return "https://vimeo.com/api/oembed.json?url=https%3A//vimeo.com/" + vimeoId;
        } else {
            return "";
        }
    }

    // Returns the Youtube video thumbnail url as a URI string
    public static String getYoutubeThumbnailUrl(String youtubeUrl) {

        if (youtubeUrl.isEmpty()) return "";
        // lastIndexOf keeps the slash in the id, which is why the fixed prefix ends in "vi" with
        // no slash: ".../abc" gives "/abc", placed between that prefix and "/maxresdefault.jpg".
        String videoId = youtubeUrl.substring(youtubeUrl.lastIndexOf("/"));
        String url = "";
        if (!videoId.isEmpty()) {
            url = "http://img.youtube.com/vi" + videoId + "/maxresdefault.jpg";
        }
        return url;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();

        // A package counts as installed only if it has a launch intent, so one without a launcher
        // activity reports false; isPlayStoreInstalled and isYoutubeInstalled build on this check.
        return pm.getLaunchIntentForPackage(packageName) != null;
    }

    public static boolean isSwedishCountry() {
        boolean isSwedishCountry = false;
        try {
            // getISO3Country can throw when the locale's country has no three-letter code; the
            // catch turns that into false.
            isSwedishCountry = Locale.getDefault().getISO3Country().equalsIgnoreCase("SWE");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isSwedishCountry;
    }

    public static boolean isValidEmail(CharSequence target) {

        // The whole target must match the platform email pattern; text that merely contains an
        // address does not pass.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isPlayStoreInstalled(Context context) {

        return isPackageInstalled(context, "com.android.vending");
    }

    public static boolean isNumeric(String str) {

        // matches() requires the whole string to fit, so "123" is true while "", "-1", "1.5" and
        // "12a" are false.
        return str.matches("\\b\\d+\\b");
    }

    public static boolean isFinnishLocale() {

        boolean isFinnishLocale = false;

        try {
            // ISO3 language codes are compared, so any Finnish-language locale counts whatever its
            // country; a lookup failure is caught and gives false.
            isFinnishLocale = Locale.getDefault().getISO3Language().equalsIgnoreCase("FIN");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isFinnishLocale;
    }

    public static boolean isNorwegianLocale() {

        boolean isNorwegianLocale = false;

        try {
            isNorwegianLocale = Locale.getDefault().getISO3Language().equalsIgnoreCase("NOB");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isNorwegianLocale;
    }

    public static boolean isSwedishLocale() {

        boolean isSwedishLocale = false;

        try {
            // Compares the language, unlike isSwedishCountry which compares the country, so
            // Swedish used in another country counts here but not there.
            isSwedishLocale = Locale.getDefault().getISO3Language().equalsIgnoreCase("SWE");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isSwedishLocale;
    }

    // Returns true if the device screen layout is set to large or extra large
    public static boolean isTablet(Context context) {

        boolean isTablet = false;
        // Only the LARGE and XLARGE size classes count; isLargeScreen instead accepts any size
        // class at or above LARGE.
        int screenSize = getScreenLayoutSize(context);

        if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            isTablet = true;
        }
        return isTablet;
    }

    public static boolean isNullOrEmpty(List list) {

        // Both null and an empty list return true; a list holding only null elements is not empty
        // and returns false.
        return (list == null || list != null && list.isEmpty());
    }

    public static boolean isPortrait(Context context) {

        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    public static Bitmap decodeBitmap(byte[] bitmapBytes) {

        // Null or zero-length input gives null without calling the decoder; bytes the decoder
        // cannot read also come back as null from BitmapFactory.
        if (bitmapBytes == null) return null;

        if (bitmapBytes.length != 0) {
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        } else {
            return null;
        }
    }

    public static boolean listContainsSubstring(String substring, List<String> stringList) {

        if (stringList == null) {
            return false;
        }

        for (String s : stringList) {
            // Each element is trimmed before the check but the substring is used as given, so "
            // abc " in the list matches "abc" but not "abc ". A null list returns false.
            String str = s.trim();
            if (str.contains(substring)) {
                return true;
            }
        }

        return false;
    }

    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add rolls over month and year boundaries and accepts negative counts, so the
        // 30th of a 31-day month plus 3 days is the 2nd of the next month, and -1 gives the day
        // before.
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static boolean isLargeScreen(Context context) {

        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Size classes are ordered values within the mask, so the comparison takes LARGE and every
        // larger class.
        return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static void showAlertDialog(Context context, String title) {
        // Uses the app's AppCompatAlertDialogStyle theme and shows the given text as the message,
        // with no title; the OK button has no listener, so pressing it only dismisses the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setMessage(title);
        alertDialogBuilder.setNeutralButton("OK", null);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    public static boolean isAfterDeadline() {

        boolean isAfterDeadline;
        // The fixed deadline is parsed in the default time zone on each call; a parse failure or
        // any other exception gives false, so the deadline is then treated as not passed.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date validDate = df.parse("20160829235959");
            isAfterDeadline = (new Date()).after(validDate);
        } catch (ParseException ex) {
            Log.d("Utils", ex.getMessage());
            isAfterDeadline = false;
        } catch (Exception ex) {
            Log.d("Utils", ex.getMessage());
            isAfterDeadline = false;
        }

        return isAfterDeadline;
    }

    public static void showMessageDialog(String message, Context context) {

        // Unlike showAlertDialog, this uses the context's default dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        builder.create().show();
    }

    public static boolean isNowBetween(Date dateStart, Date dateStop) {
        // A missing bound on either side means no window, so the result is true; otherwise both
        // comparisons are strict, and a moment equal to a bound counts as outside.
        if (dateStart == null || dateStop == null) {
            return true;
        }
        Date d = new Date();
        return d.after(dateStart) && d.before(dateStop);
    }

    public static String[] appendToArray(String str, String[] strArray) {
        // A new array one longer is filled and the input is left unchanged: ["a", "b"] with "c"
        // gives ["a", "b", "c"].
        String[] res = new String[strArray.length + 1];
        System.arraycopy(strArray, 0, res, 0, strArray.length);
        res[strArray.length] = str;
        return res;
    }

    // Declare the most common keys and tags for the wrapper
    private static final String KEY_MEDIA_TYPE = "media-type";
    /**
     * Bundle keys for MediaInfo fields; metadata values are stored under MediaMetadata's own key
     * names in the same Bundle, so none of these keys may equal one of those.
     */
    private static final String KEY_IMAGES = "images";
    private static final String KEY_MOVIE_URLS = "movie-urls";
    private static final String KEY_CONTENT_TYPE = "content-type";
    private static final String KEY_STREAM_TYPE = "stream-type";
    private static final String KEY_CUSTOM_DATA = "custom-data";
    private static final String KEY_STREAM_DURATION = "stream-duration";

    // Used by media tracks
    private static final String KEY_TRACK_ID = "track-id";
    /**
     * Keys inside each JSON object of the track array; mediaInfoToBundle writes them and
     * bundleToMediaInfo reads the optional ones only after a has() check.
     */
    private static final String KEY_TRACK_CUSTOM_ID = "track-custom-id";
    private static final String KEY_TRACK_NAME = "track-name";
    private static final String KEY_TRACK_TYPE = "track-type";
    private static final String KEY_TRACK_SUBTYPE = "track-subtype";
    private static final String KEY_TRACK_LANGUAGE = "track-language";
    private static final String KEY_TRACK_CUSTOM_DATA = "track-custom-data";
    /**
     * Holds the whole track list serialized as one JSON array string.
     */
    private static final String KEY_TRACK_DATA = "track-data";

    /**
     * Evaluated once, when the class is loaded, from the running SDK level.
     */
    public static final boolean IS_KITKAT_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

    public static boolean isYoutubeInstalled(Context context) {

        return isPackageInstalled(context, "com.google.android.youtube");

    }

    /**
     * Rebuilds a MediaInfo from a Bundle written by mediaInfoToBundle, so both methods must use
     * the same keys. Missing int keys read as 0 and missing strings as null. A null bundle gives
     * null.
     */
    public static MediaInfo bundleToMediaInfo(Bundle wrapper) {
        if (wrapper == null) {
            return null;
        }

        // Set metadata
        MediaMetadata movieMetadata = new MediaMetadata(wrapper.getInt(KEY_MEDIA_TYPE));
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE,
                wrapper.getString(MediaMetadata.KEY_SUBTITLE));
        movieMetadata.putString(MediaMetadata.KEY_TITLE,
                wrapper.getString(MediaMetadata.KEY_TITLE));

        movieMetadata.putString(MediaMetadata.KEY_STUDIO,
                wrapper.getString(MediaMetadata.KEY_STUDIO));

        movieMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST,
                wrapper.getString(MediaMetadata.KEY_ALBUM_ARTIST));
        movieMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE,
                wrapper.getString(MediaMetadata.KEY_ALBUM_TITLE));
        movieMetadata.putString(MediaMetadata.KEY_COMPOSER,
                wrapper.getString(MediaMetadata.KEY_COMPOSER));

        movieMetadata.putString(MediaMetadata.KEY_SERIES_TITLE,
                wrapper.getString(MediaMetadata.KEY_SERIES_TITLE));
        movieMetadata.putInt(MediaMetadata.KEY_SEASON_NUMBER,
                wrapper.getInt(MediaMetadata.KEY_SEASON_NUMBER));
        movieMetadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER,
                wrapper.getInt(MediaMetadata.KEY_EPISODE_NUMBER));
        long releaseDate = wrapper.getLong(MediaMetadata.KEY_RELEASE_DATE, 0);
        // Only a positive timestamp becomes a release date; mediaInfoToBundle writes the key only
        // when the metadata had a date, so the default 0 means none.
        if (releaseDate > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(releaseDate);
            movieMetadata.putDate(MediaMetadata.KEY_RELEASE_DATE, calendar);
        }
        // Read and add images
        ArrayList<String> imageUrls = wrapper.getStringArrayList(KEY_IMAGES);
        // Images are added in list order, so the first URL stays the first image, as
        // mediaInfoToBundle wrote it.
        if (imageUrls != null && !imageUrls.isEmpty()) {
            for (String url : imageUrls) {
                movieMetadata.addImage(new WebImage(Uri.parse(url)));
            }
        }

        // Get custom data
        String customDataStr = wrapper.getString(KEY_CUSTOM_DATA);
        JSONObject customData = null;
        // Null or empty custom data leaves customData null; a string that is not valid JSON is
        // logged and also leaves it null, and the media info is still built.
        if (!TextUtils.isEmpty(customDataStr)) {
            try {
                customData = new JSONObject(customDataStr);
            } catch (JSONException ex) {
                Log.d("Utils", "Failed to deserialize the custom data string: custom data= " +
                        customDataStr);
            }
        }

        // Media track
        List<MediaTrack> mediaTracks = null;

        // When a track string is present the list is created before parsing, so an empty JSON
        // array yields an empty list, while no string at all leaves mediaTracks null.
        if (wrapper.getString(KEY_TRACK_DATA) != null) {
            try {
                JSONArray json = new JSONArray(wrapper.getString(KEY_TRACK_DATA));
                mediaTracks = new ArrayList();
                if (json.length() > 0) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObj = (JSONObject) json.get(i);

                        // Track id and type are required: getLong and getInt throw JSONException
                        // when either is missing, the catch ends the loop, and tracks added before
                        // the failure stay in the list.
                        MediaTrack.Builder builder = new MediaTrack.Builder(
                                jsonObj.getLong(KEY_TRACK_ID),
                                jsonObj.getInt(KEY_TRACK_TYPE));

                        if (jsonObj.has(KEY_TRACK_NAME)) {
                            builder.setName(jsonObj.getString(KEY_TRACK_NAME));
                        }

                        if (jsonObj.has(KEY_TRACK_SUBTYPE)) {
                            builder.setSubtype(jsonObj.getInt(KEY_TRACK_SUBTYPE));
                        }

                        if (jsonObj.has(KEY_TRACK_CUSTOM_ID)) {
                            builder.setContentId(jsonObj.getString(KEY_TRACK_CUSTOM_ID));
                        }

                        if (jsonObj.has(KEY_TRACK_LANGUAGE)) {
                            builder.setLanguage(jsonObj.getString(KEY_TRACK_LANGUAGE));
                        }

                        if (jsonObj.has(KEY_TRACK_CUSTOM_DATA)) {
                            // Track custom data was stored as a JSON string, so it is parsed back
                            // into an object here; invalid JSON raises JSONException and ends the
                            // loop the same way.
                            builder.setCustomData(new JSONObject(jsonObj.getString(KEY_TRACK_CUSTOM_DATA)));
                        }

                        MediaTrack mediaTrack = builder.build();
                        mediaTracks.add(mediaTrack);
                    }
                }
            } catch (JSONException ex) {
                Log.d("Utils", "Failed to build media tracks from the wrapper bundle");
            }
        }

        // Instantiate media info
        MediaInfo.Builder builder = new MediaInfo.Builder(wrapper.getString(KEY_MOVIE_URLS))
                .setStreamType(wrapper.getInt(KEY_STREAM_TYPE))
                .setContentType(wrapper.getString(KEY_CONTENT_TYPE))
                .setMetadata(movieMetadata)
                .setCustomData(customData)
                .setMediaTracks(mediaTracks);

        // Duration is applied only when the key exists and is not negative. A bundle from
        // mediaInfoToBundle always has the key.
        if (wrapper.containsKey(KEY_STREAM_DURATION) && wrapper.getLong(KEY_STREAM_DURATION) >= 0L) {
            builder.setStreamDuration(wrapper.getLong(KEY_STREAM_DURATION));
        }

        return builder.build();
    }


    /**
     * Writes every field that bundleToMediaInfo reads back, under the same keys; a null info gives
     * null. Metadata strings and ints are copied whether set or not, while the release date,
     * images, custom data and track list are written only when present, which the reader mirrors
     * with its own presence checks.
     */
    public static Bundle mediaInfoToBundle(MediaInfo info) {

        if (info == null) {
            return null;
        }

        MediaMetadata metadata = info.getMetadata();
        Bundle bundle = new Bundle();
        bundle.putString(MediaMetadata.KEY_TITLE, metadata.getString(MediaMetadata.KEY_TITLE));
        bundle.putString(MediaMetadata.KEY_SUBTITLE, metadata.getString(MediaMetadata.KEY_SUBTITLE));

        bundle.putString(MediaMetadata.KEY_ALBUM_TITLE,
                metadata.getString(MediaMetadata.KEY_ALBUM_TITLE));
        bundle.putString(MediaMetadata.KEY_ALBUM_ARTIST,
                metadata.getString(MediaMetadata.KEY_ALBUM_ARTIST));
        bundle.putString(MediaMetadata.KEY_COMPOSER, metadata.getString(MediaMetadata.KEY_COMPOSER));
        bundle.putString(MediaMetadata.KEY_SERIES_TITLE,
                metadata.getString(MediaMetadata.KEY_SERIES_TITLE));
        bundle.putInt(MediaMetadata.KEY_SEASON_NUMBER,
                metadata.getInt(MediaMetadata.KEY_SEASON_NUMBER));
        bundle.putInt(MediaMetadata.KEY_EPISODE_NUMBER,
                metadata.getInt(MediaMetadata.KEY_EPISODE_NUMBER));
        Calendar calendar = metadata.getDate(MediaMetadata.KEY_RELEASE_DATE);
        if (calendar != null) {
            bundle.putLong(MediaMetadata.KEY_RELEASE_DATE, calendar.getTimeInMillis());
        }
        // The media type is stored as an int under KEY_MEDIA_TYPE; bundleToMediaInfo passes it to
        // the MediaMetadata constructor.
        bundle.putInt(KEY_MEDIA_TYPE, info.getMetadata().getMediaType());
        // The content id is stored under KEY_MOVIE_URLS and becomes the content id passed to
        // MediaInfo.Builder on the way back.
        bundle.putString(KEY_MOVIE_URLS, info.getContentId());
        bundle.putString(MediaMetadata.KEY_STUDIO, metadata.getString(MediaMetadata.KEY_STUDIO));
        bundle.putString(KEY_CONTENT_TYPE, info.getContentType());
        bundle.putInt(KEY_STREAM_TYPE, info.getStreamType());
        bundle.putLong(KEY_STREAM_DURATION, info.getStreamDuration());
        // Only the URL of each image is kept; any width and height the WebImage carries are not
        // written.
        if (!metadata.getImages().isEmpty()) {
            ArrayList<String> urls = new ArrayList<>();
            for (WebImage image : metadata.getImages()) {
                urls.add(image.getUrl().toString());
            }
            bundle.putStringArrayList(KEY_IMAGES, urls);
        }

        JSONObject customData = info.getCustomData();
        if (customData != null) {
            bundle.putString(KEY_CUSTOM_DATA, customData.toString());
        }

        if (info.getMediaTracks() != null && !info.getMediaTracks().isEmpty()) {
            try {
                JSONArray json = new JSONArray();

                for (MediaTrack track: info.getMediaTracks()) {
                    JSONObject jsonObj = new JSONObject();
                    // org.json removes a key when put is given a null value, so a track without a
                    // name, content id or language simply lacks that key, and the reader's has()
                    // checks skip it.
                    jsonObj.put(KEY_TRACK_NAME, track.getName());
                    jsonObj.put(KEY_TRACK_CUSTOM_ID, track.getContentId());
                    jsonObj.put(KEY_TRACK_ID, track.getId());
                    jsonObj.put(KEY_TRACK_LANGUAGE, track.getLanguage());
                    jsonObj.put(KEY_TRACK_TYPE, track.getType());
                    // An unknown subtype is left out, and the reader then makes no setSubtype
                    // call, keeping the builder's default.
                    if (track.getSubtype() != MediaTrack.SUBTYPE_UNKNOWN) {
                        jsonObj.put(KEY_TRACK_SUBTYPE, track.getSubtype());
                    }

                    if (track.getCustomData() != null) {
                        jsonObj.put(KEY_TRACK_CUSTOM_DATA, track.getCustomData().toString());
                    }
                    json.put(jsonObj);
                }

                // The array is stored only after every track is serialized; a JSONException on any
                // track skips the whole KEY_TRACK_DATA entry, and the reader then leaves the
                // tracks null.
                bundle.putString(KEY_TRACK_DATA, json.toString());

            } catch (JSONException ex) {
                Log.d("Utils", "mediaInfoToBundle(): Failed to convert Tracks data to json");
            }
        }
        return bundle;
    }

    public static boolean hasEnoughFreeSpace() {
        // 10 MiB, that is 10 * 1024 * 1024 = 10,485,760 bytes.
        long size = 10 * 1024 * 1024;

        return hasFreeDataSpace(size);
    }

    public static void showUpdateReminder(Context context) {

        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Log.d("Utils", versionName);
            Log.d("Utils", "Today is after deadline " + Boolean.toString(Utils.isAfterDeadline()));

            // The reminder shows only when the version name begins with "1." and the fixed
            // deadline has passed, so a version "2.0" never sees it; any exception is logged and
            // no dialog is shown.
            if (versionName.startsWith("1.") && Utils.isAfterDeadline() ) {
                Utils.showAlertDialog(context,
                        context.getString(R.string.need_to_update));
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Utils", "Version not found");
        } catch (Exception ex) {
            Log.d("Utils", ex.getMessage());
        }
    }

    public static boolean hasFreeDataSpace(long spaceNeeded) {

        File dataDir = Environment.getDataDirectory();
        // getFreeSpace counts unallocated bytes on the data partition, not only those this app may
        // use; the check is strict, so exactly the needed amount returns false.
        long dataDirFreeSize = dataDir.getFreeSpace();

        Log.d("data directory ", "size " + Long.toString(dataDirFreeSize));
        return dataDirFreeSize > spaceNeeded;
    }

    public static List<String> removeIgnoreCase(List<String> sList, String s) {

        if (sList != null) {
            String str = s.toLowerCase();
            // Only the first case-insensitive match is removed. The loop must break right after
            // remove, because continuing a for-each over a list changed this way can throw
            // ConcurrentModificationException. The same list object is returned, changed in place,
            // or null if it was null.
            for (String itemInList : sList) {
                if (itemInList.equalsIgnoreCase(str)) {
                    sList.remove(itemInList);
                    break;
                }
            }
        }
        return sList;
    }

    public static boolean containsIgnoreCase(List<String> sList, String s) {

        boolean isContained = false;
        if (sList != null) {
            // A null list gives false; the match ignores case, so "Abc" is found in ["aBC"].
            String str = s.toLowerCase();
            for (String itemInList : sList) {
                if (itemInList.equalsIgnoreCase(str)) {
                    isContained = true;
                    break;
                }
            }
        }
        return isContained;
    }

    public static String saveBitmap(Context context, Bitmap bitmap, String name) {

        ContextWrapper cw = new ContextWrapper(context);
        // Files go into the app-private "images" directory returned by getDir, which creates it
        // when needed. The return value is that directory's path, not the file's, so callers join
        // it with name themselves; a failed write is only printed and the directory path is still
        // returned.
        File directory = cw.getDir("images", Context.MODE_PRIVATE);
        File path = new File(directory, name);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally releases the file handle even when compress throws.
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return directory.getAbsolutePath();
    }

    public static float dpToPx(float dp, Context context) {

        // The inverse of the step in getScreenWidthDp: 16 dp at 480 dpi is 16 * 3 = 48 px. The
        // result stays a float; callers round or truncate it.
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int getCardHeight(Context context) {
        if (isLargeScreen(context)) {
            // On large screens the height is 62% of the card width, so a 768 px wide card gets
            // (int) 476.16 = 476 px; other screens use the fixed card_height dimension.
            double cardRatio = 0.62;
            return (int)(getCardWidth(context) * cardRatio);
        } else {
            return context.getResources().getDimensionPixelSize(R.dimen.card_height);
        }
    }

    public static int getCardWidth(Context context) {
        float width = (float)getScreenWidthDp(context);
        if (isLargeScreen(context)) {
            // On large screens four card margins (in dp, like the width) are taken off the width
            // and the rest is halved, for two cards per row. The result is converted to px below.
            width = (width - context.getResources().getDimension(R.dimen.card_margin)
                    / context.getResources().getDisplayMetrics().density * 4) / 2;
        }
        // Worked through: an 800 dp screen at density 2 with a 16 px card margin takes off 16 / 2
        // * 4 = 32 dp, leaving (800 - 32) / 2 = 384 dp, returned as 768 px. On smaller screens the
        // full dp width goes straight back to px.
        return (int) dpToPx(width, context);
    }

    public static void saveDisplaySettings(Context context) {

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Taking the shorter side makes the stored width independent of the current orientation.
        int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

        if (screenWidth >= AppConstants.HD_WIDTH) {
            // Max size is 1280 px wide
            screenWidth = AppConstants.HD_WIDTH;
        } else if (screenWidth <= 0) {
            // The size went wrong so we set it to a default value of 600
            screenWidth = AppConstants.DEFAULT_IMAGE_WIDTH;
        }

        // The width is stored after clamping and the ratio below uses the clamped value, so a 720
        // px short side with a 180 px thumbnail height stores 720 and 0.25.
        PreferenceHelper.saveIntInPreference(context, "IMAGE_WIDTH", screenWidth);
        int thumbnailHeight =
                context.getResources().getDimensionPixelSize(R.dimen.thumbnail_height);
        PreferenceHelper.saveFloatInPreference(context, "THUMBNAIL_RATIO",
                thumbnailHeight / (float)screenWidth);
    }

    public static float getImageRatioFromResource(Resources resources, int resourceId) {

        //Get the dimensions of the bitmap
        BitmapFactory.Options imageBounds = new BitmapFactory.Options();
        imageBounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the image size is read into the options and no pixels
        // are allocated, so the ratio costs no bitmap memory.
        BitmapFactory.decodeResource(resources, resourceId, imageBounds);

        // The result is image width divided by height; for example, 1920x1080 gives 1.7778. A
        // zero height gives 0 instead of dividing.
        int height = imageBounds.outHeight;
        int width = imageBounds.outWidth;

        if (height == 0) return 0;
        float ratio = (float)width / height;
        Log.d("Utils", "Image ratio " + Float.toString(ratio));

        return ratio;
    }

    public static float getImageRatio(Bitmap bitmap) {

        //Get the dimensions of the bitmap
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // Same ratio as getImageRatioFromResource, taken from an already decoded bitmap; zero
        // height gives 0.
        if (height == 0) return 0;
        float ratio = (float)width / height;
        Log.d("Utils", "Image ratio " + Float.toString(ratio));

        return ratio;
    }

    public static boolean fileExists(String fileName) {

        try {
            // A null name makes the File constructor throw, which the catch turns into false.
            return new File(fileName).exists();
        } catch (Exception ex) {

            return false;
        }
    }

    public static void shareToApp(final String packageName, final Context context) {

        // The failure message is chosen by package name: names containing "facebook" get
        // facebook_not_installed, all others twitter_not_installed, and the same message serves
        // both failure paths below.
        String packageAppName = context.getString(packageName.contains("facebook")
                ? R.string.facebook_not_installed : R.string.twitter_not_installed);
        try {
            PackageManager pm = context.getPackageManager();

            boolean installed = pm.getLaunchIntentForPackage(packageName) != null;
            if (installed) {

                  // The thank-you text depends on whether the user has the NORMAL account type;
                  // startTrial runs before the share activity starts, so it has already run if
                  // starting that activity throws.
                  UserHelper userHelper = UserHelper.INSTANCE;
                  if (userHelper.hasUserType(AccountType.NORMAL)) {
                      Toast.makeText(context, context.getString(R.string.thank_and_try), Toast.LENGTH_LONG).show();
                  } else {
                      Toast.makeText(context, context.getString(R.string.thank_for_share), Toast.LENGTH_LONG).show();
                  }
                  userHelper.startTrial();

                    Intent share = new Intent(Intent.ACTION_SEND);
                    // setPackage restricts the share to the chosen app; the text sent is the app's
                    // store page address as plain text.
                    share.setPackage(packageName);
                    share.setType("text/plain");
                    final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=se.kh.play";
                    share.putExtra(Intent.EXTRA_TEXT, PLAY_STORE_URL);

                     context.startActivity(share);

            } else {
                Toast.makeText(context, packageAppName, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException ex) {
            // Reached when the package has a launch intent but no activity of it accepts the
            // ACTION_SEND intent, so the not-installed message is shown here too.
            Toast.makeText(context, packageAppName, Toast.LENGTH_LONG).show();
            Log.d("share", ex.getMessage());
        }

    }

    public static String formatPlaybackTime(int ms) {
        // Unlike formatDuration, hours appear only when nonzero and are not padded: 3,725,000 ms
        // gives "1:02:05" and 65,000 ms gives "1:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        String formattedTime;

        if (hours > 0) {
            formattedTime = String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            formattedTime = String.format("%d:%02d", minutes, seconds);
        }
        return formattedTime;
    }

    public static boolean isSwedenLocale(Context context) {
        String simCountryIso = Utils.getSimCountryCode(context);
        String locationCountry =
                PreferenceHelper.getStringFromPreference(context, "COUNTRY");

        // The SIM country is checked first, then the saved "COUNTRY" preference against "Sweden",
        // then the device locale's country; any one of them is enough.
        if (simCountryIso != null && simCountryIso.equalsIgnoreCase("se")) {
            return true;
        }

        return locationCountry.equalsIgnoreCase("Sweden") || Utils.isSwedishCountry();
    }

    public static String getVersionNameOrNull(Context context) {

        String versionName;

        try {
            // Any exception, not only a missing package, yields null, so callers must check for
            // null.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            versionName = null;
        }
        return versionName;
    }

    public static void showPopupAlert(Context context, String title, String content, View parentView) {

        // The context must be an Activity, since it is cast to call isFinishing; a finishing
        // activity gets no popup, as its window is about to close.
        if (context == null || ((Activity) context).isFinishing()) return;

        final PopupWindow popupWindow;
        int popupWidth = context.getResources().getDimensionPixelOffset(R.dimen.popup_width);
        int popupHeight = context.getResources().getDimensionPixelOffset(R.dimen.popup_height);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.popup_window_alert, null);
        // The last argument makes the popup focusable, so it takes input while shown; the variable
        // is final so the OK listener below can capture it.
        popupWindow = new PopupWindow(container, popupWidth, popupHeight, true);

        TextView textViewTitle =
                (TextView)container.findViewById(R.id.popup_window_alert_textview_title);
        textViewTitle.setText(title);

        TextView textViewContent =
                (TextView)container.findViewById(R.id.popup_window_alert_textview_content);
        textViewContent.setText(content);

        TextView textViewOk =
                (TextView)container.findViewById(R.id.popup_window_alert_textview_ok);
        textViewOk.setText(context.getString(R.string.ok));
        textViewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        TextView textViewCancel =
                (TextView)container.findViewById(R.id.popup_window_alert_textview_close);
        // Only the OK button is offered; the layout's close view is hidden.
        textViewCancel.setVisibility(View.GONE);

        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringID = applicationInfo.labelRes;
        // Without a string resource (labelRes 0) the literal nonLocalizedLabel is used; otherwise
        // the label is resolved in the current locale.
        return stringID == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringID);
    }

    public static void showErrorDialog(final Context context, final String message) {

        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel also dismisses the dialog.
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }
    public static String formatDateTime(Date date, Boolean appendTime) {
        String dateString = "";

        // With time, the format is chosen by comparing the fixed partner string with two partner
        // codes: a match gives the date with hours and minutes, otherwise hours, minutes and
        // seconds. Without time only the MEDIUM date is returned.
        if (appendTime) {

            // The partner of this build is "khplay"
            if ("khplay" == Partner.HKO.code || "khplay" == Partner.KHPLAY.code) {
                dateString = Utils.formatDateShortTime(date);
            } else {
                dateString = Utils.formatDateTimeFull(date);
            }
            // Special handling of Swedish locale for KHPLAY
            if ("khplay".equals(Partner.KHPLAY.code) && Utils.isSwedishLocale() && date != null) {
                // In a Swedish locale " kl" goes before the time, so "<date> 14:30" becomes
                // "<date> kl 14:30". The null check matters: a null date gives an empty string
                // with no space, and lastIndexOf would return -1, which substring rejects.
                int lastSpaceIndex = dateString.lastIndexOf(" ");
                String datePart = dateString.substring(0, lastSpaceIndex);
                String timePart = dateString.substring(lastSpaceIndex);
                dateString = datePart + " kl" + timePart;
            }

        } else {
            dateString = Utils.formatDate(date);
        }
        return dateString;
    }

    public static void showErrorPopup(Context context, String message, View parentView) {
        // Shows showPopupAlert's popup with the error string as title, so the context must also be
        // an Activity.
        showPopupAlert(context, context.getString(R.string.error), message, parentView);
    }

    public static String sanitizeFileName(String filename) {

        try {
            // Each replace swaps one character for one, so the length is unchanged and the
            // original length is a valid bound for the cut to at most 23 characters. "My Movie:
            // Part 1.mp4" becomes "My_Movie__Part_1_mp4" (20 characters, kept whole); a null name
            // is caught and gives "".
            return filename.replace(" ", "_")
                    .replace("&", "_")
                    .replace(":", "_")
                    .replace(",", "_")
                    .replace(".", "_")
                    .replace("\\", "_").substring(0, Math.min(filename.length(), 23));
        } catch (Exception ex) {
            return "";
        }
    }

    public static void showToast(Context context, int resourceId) {
        // Resolves the string resource itself, so callers pass an id rather than text; the toast
        // uses the long duration.
        Toast toast = Toast.makeText(context, context.getString(resourceId),
                Toast.LENGTH_LONG);
        toast.show();
    }

    public static String formatDateTimeFull(Date date) {

        String dateString = "";

        if (date != null) {
            // Date part
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

            // Time part
            DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            // The time uses a 24-hour pattern and follows the MEDIUM date after one space, as in
            // "<date> 14:30:05"; a null date gives "".
            String timeString = timeFormat.format(date);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(dateFormat.format(date));

            stringBuilder.append(" ");

            stringBuilder.append(timeString);
            dateString = stringBuilder.toString();
        }

        return dateString;
    }

    public static String formatDateShortTime(Date date) {

        String dateString = "";

        if (date != null) {
            // Date part
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

            // Time part
            DateFormat timeFormat = new SimpleDateFormat("HH:mm");
            // Same as formatDateTimeFull without seconds, as in "<date> 14:30"; formatDateTime's
            // Swedish step relies on the single space before the time.
            String timeString = timeFormat.format(date);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(dateFormat.format(date));

            stringBuilder.append(" ");

            stringBuilder.append(timeString);
            dateString = stringBuilder.toString();
        }

        return dateString;
    }

    public static Point getScreenSize(Context context) {

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Metrics come from the default display of the context's window manager; the point holds
        // the width as x and the height as y, in pixels.
        display.getMetrics(metrics);
        int maxX = metrics.widthPixels;
        int maxY = metrics.heightPixels;

        return new Point(maxX, maxY);
    }

    public static Date getEndOfToday() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Sets 23:59:59 on the current day; milliseconds are not set, so they keep the value from
        // the current time, unlike getStartOfToday, which zeroes them.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    public static Date getCurrentDate() {
        // Each call returns a new Date for the current moment.
        return new Date();
    }

    public static MediaInfo buildSimpleMediaInfo(String imageUrl, String movieUrl) {

        MediaInfo mediaInfo = null;
        try {
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            // Apart from the optional image the metadata is fixed: movie type, a fixed album title
            // and studio, and an empty subtitle; the stream is set to MP4 and buffered.
            mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, "StreamBox");
            mediaMetadata.putString(MediaMetadata.KEY_STUDIO, "StreamBox");
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "");

            if (imageUrl != null && !imageUrl.isEmpty()) {
                mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
            }

            // If MediaInfo.Builder rejects its arguments with IllegalArgumentException, the catch
            // leaves mediaInfo null, so callers must handle null.
            mediaInfo = new MediaInfo.Builder(movieUrl)
                    .setContentType("video/mp4")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata)
                    .build();

        } catch (IllegalArgumentException e) {
            // Invalid arguments: no media info is returned
        }
        return mediaInfo;
    }

    public static MovieDetails createPlaybackSettings(String title, String studio, String imageUrl, String movieUrl) {

        // Fills a new MovieDetails with the given title, studio, one image URL and the movie URL,
        // and sets nothing else.
        MovieDetails newSettings = new MovieDetails();
        newSettings.setTitle(title);
        newSettings.setStudio(studio);
        newSettings.addImage(imageUrl);
        newSettings.setMovieUrls(movieUrl);
        return newSettings;
    }

}
