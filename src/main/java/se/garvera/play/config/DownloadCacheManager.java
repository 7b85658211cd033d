package se.garvera.play.config;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

import se.garvera.play.network.DownloadListener;
import se.garvera.play.network.MediaDownloader;
import se.kh.play.R;

/**
 * Application-wide singleton that caches Bitmap images and keeps track of the ongoing media
 * download.
 */
public class DownloadCacheManager implements DownloadListener {
    /**
     * Created lazily on first access. The constructor does not need a Context, but init must be
     * called before using preferences, notifications or downloads.
     */
    private static DownloadCacheManager instance;

    private LruCache<String, Bitmap> imageCache;
    private LruCache<String, Bitmap> bannerCache;
    private MediaDownloader downloadTask;
    private NotificationCompat.Builder notificationBuilder;
    private WeakReference<DownloadCallback> callback = null;
    private Context context;
    private boolean downloading = false;
    private String currentUrl = "";
    private boolean concertsSynced = false;
    private boolean calendarSynced = false;
    private boolean syncing = false;
    private boolean onWifi = false;

    public interface DownloadCallback {
        Activity getActivity();
        void onDownloadComplete(Integer result);
    }

    public boolean isAvailable() {
        return true;
    }

    public static String encodePath(String url) {
        String path =  url.substring(0, url.lastIndexOf('/') + 1);
        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        try {
            fileName = Uri.encode(fileName, "@#&=*+-_.,:!?()/~'%");
        } catch (Exception e) {
            e.printStackTrace();
        }
        fileName = path + fileName;
        return  fileName;
    }

    /**
     * Trim out the filename from the URL.
     */
    public static String getFileName(String url) {
        // Returns the whole string when there is no '/', and "" when the URL ends with '/'.
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }

    public static DownloadCacheManager getInstance() {
        if (instance == null) {
            instance = new DownloadCacheManager();
        }
        return instance;
    }

    public void setOnWifi(boolean onWifi) {
        this.onWifi = onWifi;
    }

    public DownloadCacheManager() {
        // Sizes are in KiB, so the cache limit and sizeOf must use the same unit. Example: a 256
        // MiB heap gives 262144 KiB, so each cache holds up to 65536 KiB, and the two caches
        // together up to half the heap.
        final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int CACHE_SIZE = MAX_MEMORY / 4;

        imageCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Integer division, so a bitmap under 1 KiB counts as 0. Example: 1000x500
                // ARGB_8888 is 2,000,000 bytes, which counts as 1953 KiB.
                return bitmap.getByteCount() / 1024;
            }
        };

        bannerCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Application Context required at start; otherwise this singleton will remain uninitiated.
     * Marks the manager as on Wifi when a Wifi connection is active.
     * @param context The global application Context.
     */
    public void init(Context context) {
        this.context = context;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnected()) {
            // Only ever sets the flag to true. Later changes must come through setOnWifi.
            onWifi = true;
        }
    }

    public void setCalendarSynced(boolean calendarSynced) { this.calendarSynced = calendarSynced; }

    public void setSyncing(boolean syncing) { this.syncing = syncing; }

    public void setConcertsSynced(boolean synced) {
        concertsSynced = synced;
    }

    /**
     * Sets the callback that will be notified when a download has completed. Only a weak
     * reference to it is kept.
     * @param callback the callback to notify.
     */
    public void setCallback(DownloadCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    /**
     * Persist a string value to preferences.
     * @param key the key to store the string with.
     * @param value the string value to store.
     */
    public void savePreference(final String key, final String value) {
        SharedPreferences preferences = context.getSharedPreferences("AppGlobals", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk before this returns.
        editor.commit();
    }

    /**
     * Returns the string saved in preferences for the given key.
     * @param key the key or id to fetch the value for.
     * @return a string value being saved with the given key.
     */
    public String getPreference(final String key) {
        SharedPreferences preferences = context.getSharedPreferences("AppGlobals", Context.MODE_PRIVATE);
        // Returns "" when nothing has been stored for the key.
        return preferences.getString(key, "");
    }

    public boolean isCalendarSynced() {
        return calendarSynced;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public boolean isConcertsSynced() {
        return concertsSynced;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Check if there is an active network connection.
     * @return true if there is an active network connection.
     */
    public boolean hasActiveConnection() {
        if (context != null) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the device is connected to a Wifi network
     * @return true if we're on a Wifi network, otherwise false.
     */
    public boolean isOnWifi() { return onWifi; }

    /**
     * Returns the cached image Bitmap linked to the given URL.
     * @param url the URL to find cached data for.
     * @return the cached Bitmap, or null if there is none.
     */
    public Bitmap getImage(final String url) {
        if (url == null) return null;
        return imageCache.get(url);
    }

    /**
     * Returns the cached banner Bitmap linked to the given URL.
     * @param url the URL to find cached data for.
     * @return the cached Bitmap, or null if there is none.
     */
    public Bitmap getBanner(final String url) {
        if (url == null) return null;
        return bannerCache.get(url);
    }

    public void putImage(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) return;
        // The first bitmap stored for a URL is kept, and later ones for the same URL are ignored.
        if (getImage(url) == null) {
            imageCache.put(url, bitmap);
        }
    }

    public void putBanner(String url, Bitmap image) {
        if (url == null || image == null) return;
        if (getBanner(url) == null) {
            bannerCache.put(url, image);
        }
    }

    public void startDownload(NotificationCompat.Builder builder, String url, String fileName) {
        downloading = true;
        currentUrl = url;
        // The URL in progress is persisted under this key and cleared to "" in onFinished,
        // notifyCallback and cancelDownload.
        savePreference("FileBeingDownloaded", url);
        notificationBuilder = builder;

        downloadTask = new MediaDownloader(context, this);
        downloadTask.execute(url, fileName);
    }

    @Override
    public void onProgress(Integer progress) {
        // Progress is reported against a maximum of 100.
        notificationBuilder.setProgress(100, progress, false);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress, completion and cancellation all share notification id 0, so each one replaces
        // or removes the same notification.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onFinished(Integer result) {
        // result is unboxed here and must not be null. Only 1 keeps a final notification; any
        // other value removes it.
        if (result == 1) {
            notificationBuilder.setContentText(context.getString(R.string.notification_download_complete))
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        }
        this.downloading = false;
        currentUrl = "";
        savePreference("FileBeingDownloaded", "");

        if (callback != null) {
            DownloadCallback activeCallback = callback.get();
            if (activeCallback != null) {
                // Runs on whatever thread called onFinished. notifyCallback is the variant that
                // posts to the UI thread.
                activeCallback.onDownloadComplete(result);
            }
        }
    }


    public String getCurrentUrl() {
        return currentUrl;
    }

    public void notifyCallback(final Integer result) {
        downloading = false;
        currentUrl = "";
        savePreference("FileBeingDownloaded", "");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

        if (callback != null) {
            final DownloadCallback activeCallback = callback.get();
            if (activeCallback != null) {
                // Requires the callback's getActivity to return a non-null Activity.
                activeCallback.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activeCallback.onDownloadComplete(result);
                    }
                });
            }
        }
    }

    public void cancelDownload() {
        // Requires startDownload to have been called first, because downloadTask is only created
        // there.
        downloadTask.cancel(false);
        downloading = false;
        currentUrl = "";
        savePreference("FileBeingDownloaded", "");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }

    public Context getContext() {
        return context;
    }
}
