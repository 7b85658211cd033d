package se.garvera.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import se.kh.play.R;

/** Helpers for tests that run the app against the local backend (scripts/test.sh starts it). */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper while background work (Parse, downloads) goes on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Grants the permissions the manifest asks for, as installing the app does; adds the AndroidKeyStore stand-in. */
    public static void install() {
        stubs.keystore.AndroidKeyStoreProvider.install();
        try {
            android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
            // A device has its data partition (Robolectric's folder for it is made on demand; missing, it has 0 bytes free).
            android.os.Environment.getDataDirectory().mkdirs();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's singletons start empty, as in a new process (the tests of a class share one JVM). */
    public static void freshProcess() {
        org.robolectric.util.ReflectionHelpers.setStaticField(se.garvera.play.util2.AppState.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(se.garvera.play.config.DownloadCacheManager.class, "instance", null);
    }

    /** Starts the launcher activity named in the manifest, as the launcher does. */
    public static Activity launch() {
        install();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity an intent names. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the activity that the given one started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        return start(intent);
    }

    /** An id from the sample data the backend loaded (target/backend/sample.json), e.g. ("concerts", "symphony"). */
    public static String sampleId(String group, String key) {
        try {
            JSONObject sample = new JSONObject(new String(Files.readAllBytes(Paths.get("target/backend/sample.json")),
                    StandardCharsets.UTF_8));
            Object value = sample.getJSONObject(group).get(key);
            return value instanceof JSONObject ? ((JSONObject) value).getString("objectId") : value.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Rows of a class on the server, read with the master key through the REST API (what the app wrote). */
    public static JSONArray serverRows(String className, String where) {
        try {
            return serverRequest("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null)
                    .getJSONArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A call to the server's REST API with the master key (as the orchestra's staff make); body may be null. */
    public static JSONObject serverRequest(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "se.kh.play");
            c.setRequestProperty("X-Parse-Master-Key", "local-master-key");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment shown in MainActivity's content frame. */
    public static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
