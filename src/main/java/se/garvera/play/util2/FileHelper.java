/*
 * Manages downloaded and cached media files whose paths are stored in the app's shared
 * preferences. Their keys are an id plus a suffix such as AUDIO, VIDEO_HD, VIDEO_SD or tmp_audio.
 * The deletion methods read a path, delete that file, then remove the preference key that pointed
 * to it, so a path must be read before its key is cleared. The bulk methods walk every preference
 * entry and treat each value's string form as a file path.
 */
package se.garvera.play.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.garvera.play.config.AccountType;
import se.garvera.play.config.AppConstants;

public class FileHelper {

    public static void deleteAllCachedFiles(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> list = prefs.getAll();

        Set<? extends Map.Entry<String, ?>> set = list.entrySet();
        Iterator<? extends Map.Entry<String, ?>> it = set.iterator();

        while (it.hasNext()) {
            Map.Entry<String, ?> entry = it.next();
            String key = entry.getKey();
            String filePath = entry.getValue().toString();

            if (filePath == null) continue;
            // Entries keyed partner.png or navbar.png, compared case-insensitively, keep both
            // their file and their key.
            if (key.equalsIgnoreCase("partner.png")) continue;
            if (key.equalsIgnoreCase("navbar.png")) continue;

            File file = new File(filePath);
            file.delete();
            PreferenceHelper.removeFromPreference(context, key);
        }
    }

    public static void cleanUpFiles(Context context) {
        // Does nothing when no Parse user is signed in. NORMAL accounts lose only temporary audio;
        // every other account type loses its downloaded concerts.
        if (ParseUser.getCurrentUser() == null) return;

        if (UserHelper.INSTANCE.hasUserType(AccountType.NORMAL)) {
            deleteTempAudioFiles(context);
        } else {
            deleteDownloadedConcerts(context);
        }
    }

    public static void deleteTempAudioFiles(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> list = prefs.getAll();

        Set<? extends Map.Entry<String, ?>> set = list.entrySet();
        Iterator<? extends Map.Entry<String, ?>> it = set.iterator();

        while (it.hasNext()) {
            Map.Entry<String, ?> entry = it.next();
            String key = entry.getKey();
            String filePath = entry.getValue().toString();

            if (filePath == null) continue;

            // Matches any key containing tmp_audio, such as the id plus "tmp_audio" keys read by
            // getTempAudioFilePath.
            if (key.contains("tmp_audio")) {
                File file = new File(filePath);
                file.delete();
                PreferenceHelper.removeFromPreference(context, key);
                Log.d("FileHelper", "Deleted file at " + filePath);
            }
        }

    }

    public static void deleteAudio(Context context, String key) {
        String audioFilePath = getAudioFilePath(context, key);
        deleteFile(audioFilePath);
        // Format 1 makes removeDownloadPreferences clear only the AUDIO key.
        removeDownloadPreferences(context, key, 1);
    }

    public static void deleteDownloadedConcerts(Context context) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concert");

        if (!UserHelper.INSTANCE.hasUserType(AccountType.NORMAL)) {
            // Non-NORMAL accounts only target concerts whose availableToPremium is before now;
            // NORMAL accounts would target every pinned concert.
            query.whereLessThan("availableToPremium", Utils.getCurrentDate());
        }

        // Queries Parse's local datastore, so only concerts pinned on this device are found.
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // On a query error nothing is unpinned or deleted.
                if (e == null) {
                    for (int i = 0; i < list.size(); i++) {
                        ParseObject p = list.get(i);

                        p.unpinInBackground();
                        // Each concert's objectId is the key prefix used for its audio and video
                        // paths.
                        deleteAudio(context, p.getObjectId());
                        deleteHdVideo(context, p.getObjectId());
                        deleteSdVideo(context, p.getObjectId());
                    }
                }
            }
        });
    }

    public static void deleteDownload(Context context, String path, String key, int format) {
        // format 0 clears both video keys; any other value clears only AUDIO.
        deleteFile(path);
        removeDownloadPreferences(context, key, format);
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Directories are refused; otherwise returns File.delete's result, which is false when the
        // file did not exist.
        if (file.isDirectory()) return false;
        return file.delete();
    }

    private static void removeDownloadPreferences(Context context, String key, int format) {
        // 0 means video, so for key "x1" both "x1VIDEO_HD" and "x1VIDEO_SD" are cleared; any other
        // format clears "x1AUDIO".
        if (format == 0) {
            PreferenceHelper.removeFromPreference(context, key + "VIDEO_HD");
            PreferenceHelper.removeFromPreference(context, key + "VIDEO_SD");
        } else {
            PreferenceHelper.removeFromPreference(context, key + "AUDIO");
        }
    }

    private static void removeAllDownloadPreferences(Context context, String key) {
        PreferenceHelper.removeFromPreference(context, key + "VIDEO_HD");
        PreferenceHelper.removeFromPreference(context, key + "VIDEO_SD");
        PreferenceHelper.removeFromPreference(context, key + "AUDIO");
    }

    /**
     * Deletes only the HD file and clears only its key, so deleteSdVideo can still find the SD path.
     */
    public static void deleteHdVideo(Context context, String key) {
        String videoFilePath = getVideoFilePath(context, key, 2);
        deleteFile(videoFilePath);
        PreferenceHelper.removeFromPreference(context, key + "VIDEO_HD");
    }

    public static void removeMediaPreferences(Context context, String key) {
        PreferenceHelper.removeFromPreference(context, key + "AUDIO");
        PreferenceHelper.removeFromPreference(context, key + "VIDEO_HD");
        PreferenceHelper.removeFromPreference(context, key + "VIDEO_SD");
    }

    public static void deleteSdVideo(Context context, String key) {
        String videoFilePath = getVideoFilePath(context, key, 1);
        deleteFile(videoFilePath);
        // After deleting only the SD file, this clears all three media keys for the id, AUDIO
        // included.
        removeAllDownloadPreferences(context, key);
    }

    public static boolean fileExists(String filePath) {
        if (filePath == null || filePath.length() <= 0) { return false; }

        File file = new File(filePath);
        // A zero-length file counts as absent, so an empty download reads as missing.
        if (!file.exists() || file.length() <= 0) return false;

        return true;
    }

    public static String getAudioFilePath(Context context, String key) {
        return PreferenceHelper.getStringFromPreference(context, key + "AUDIO");
    }

    public static String getFileNameFromUrl(String urlStr) {
        // Keeps everything after the last slash, then drops any query string; e.g. "x/y/b.mp4?t=1"
        // gives "b.mp4".
        String filename = urlStr.substring( urlStr.lastIndexOf('/')+1, urlStr.length() );
        int lastQMPos = filename.lastIndexOf('?');

        if (lastQMPos < 0) {
            return filename;
        } else {
            return filename.substring(0, lastQMPos);
        }
    }

    public static String getFileExtension(String filePath) {
        if (filePath == null || filePath.length() < 4) return null;
        // Returns the last four characters, e.g. "clip.mp4" gives ".mp4" but "clip.webm" gives
        // "webm"; paths shorter than four characters give null.
        return filePath.substring(filePath.length() - 4);
    }

    public static String getTempAudioFilePath(Context context, String key) {
        return PreferenceHelper.getStringFromPreference(context, key + "tmp_audio");
    }

    public static String getVideoFilePath(Context context, String key, int videoQuality) {
        // Quality 2 selects the HD file, any other value the SD file
        String suffix = videoQuality == 2 ? "VIDEO_HD" : "VIDEO_SD";
        return PreferenceHelper.getStringFromPreference(context, key + suffix);
    }

    public static void saveFilePath(Context context, String key, String value) {
        PreferenceHelper.saveInPreference(context, key, value);
    }

    public static void migrateCachePaths(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> list = prefs.getAll();

        Set<? extends Map.Entry<String, ?>> set = list.entrySet();
        Iterator<? extends Map.Entry<String, ?>> it = set.iterator();

        while (it.hasNext()) {
            Map.Entry<String, ?> entry = it.next();
            String key = entry.getKey();
            String filePath = entry.getValue().toString();

            if (filePath == null) continue;
            // Only values containing cache/Media are rewritten, and replace changes every "cache",
            // e.g. "/data/x/cache/Media/a.mp3" becomes "/data/x/files/Media/a.mp3"; files on disk
            // are not moved here.
            if (!filePath.contains("cache/Media")) continue;
            saveFilePath(context, key, filePath.replace("cache", "files"));
        }

    }


}
