package com.dorrelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import versionservice.VersionService;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdateManagerTest {
    static final String MANIFEST_PATH = "/android/update-manifest.json";
    static final String APK_URL = "https://app.sample-dating.example/android/dorrelin-11.apk";
    private VersionService server;
    private SharedPreferences prefs;

    /** A manifest for versionCode 11 (10 is installed) that requires minimum. */
    static JSONObject manifest(long minimum, String apkUrl) throws Exception {
        return new JSONObject().put("versionName", "1.1.0").put("versionCode", 11).put("minimumVersionCode", minimum)
            .put("apkUrl", apkUrl).put("apkSizeBytes", 1000).put("sha256", "ab".repeat(32))
            .put("status", "PUBLISHED").put("available", true).put("releaseNotes", "Arreglos.");
    }

    static JSONObject mandatory() throws Exception {
        return manifest(11, APK_URL);
    }

    /** The update manager's state lives as long as the process: each test starts as a new process would. */
    @Before
    public void start() throws Exception {
        finishChecks();
        for (String name : new String[] {"lastAttempt", "lastSuccessfulCheck", "updateScreenVisible"}) {
            Field field = AndroidUpdateManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == long.class ? (Object) 0L : (Object) false);
        }
        server = Fixtures.versionService();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dorrelin_update_state", Context.MODE_PRIVATE);
    }

    @After
    public void stop() throws Exception {
        finishChecks();
        server.close();
    }

    static void finishChecks() throws Exception {
        Field field = AndroidUpdateManager.class.getDeclaredField("EXECUTOR");
        field.setAccessible(true);
        ((ExecutorService) field.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void checkForUpdates(MainActivity activity) throws Exception {
        assertTrue(Host.call(activity, "checkForUpdates", new JSONObject()).getBoolean("success"));
        finishChecks();
    }

    private long manifestRequests() {
        return server.requests.stream().filter(MANIFEST_PATH::equals).count();
    }

    @Test
    public void aMandatoryManifestOpensTheUpdateScreenAndIsCached() throws Exception {
        String json = mandatory().toString();
        server.serve(MANIFEST_PATH, json.getBytes());

        MainActivity activity = Host.launch().get();
        finishChecks();

        Intent opened = started(activity);
        assertEquals(RequiredUpdateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(json, opened.getStringExtra(RequiredUpdateActivity.EXTRA_MANIFEST));
        assertEquals(json, prefs.getString("cached_required_manifest", null));
    }

    @Test
    public void aManifestThatNoLongerRequiresThisVersionClearsTheCachedOne() throws Exception {
        JSONObject optional = manifest(10, APK_URL).put("updateRequired", false);
        server.serve(MANIFEST_PATH, optional.toString().getBytes());
        MainActivity activity = Host.launch().get();
        finishChecks();
        prefs.edit().putString("cached_required_manifest", mandatory().toString()).commit();

        checkForUpdates(activity);

        assertNull(started(activity));
        assertFalse(prefs.contains("cached_required_manifest"));
    }

    @Test
    public void withTheServerDownACachedMandatoryManifestStillOpensTheScreen() throws Exception {
        server.close();
        prefs.edit().putString("cached_required_manifest", "{\"versionCode\":").commit();
        MainActivity activity = Host.launch().get();
        finishChecks();
        assertNull(started(activity));
        assertFalse(prefs.contains("cached_required_manifest"));

        prefs.edit().putString("cached_required_manifest", mandatory().toString()).commit();
        checkForUpdates(activity);

        assertEquals(RequiredUpdateActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void insideTheCooldownAResumeFetchesNothingButCheckForUpdatesDoes() throws Exception {
        server.serve(MANIFEST_PATH, manifest(10, APK_URL).toString().getBytes());
        ActivityController<MainActivity> controller = Host.launch();
        finishChecks();
        assertEquals(1, manifestRequests());

        controller.pause().resume();
        finishChecks();
        assertEquals(1, manifestRequests());

        checkForUpdates(controller.get());
        assertEquals(2, manifestRequests());
    }

    @Test
    public void aManifestWithAnUntrustedDownloadUrlIsNeitherCachedNorShown() throws Exception {
        MainActivity activity = Host.launch().get();
        finishChecks();
        for (String url : new String[] {
            "http://app.sample-dating.example/android/dorrelin-11.apk",
            "https://user:secret@app.sample-dating.example/android/dorrelin-11.apk",
            "https://downloads.example.org/dorrelin-11.apk"
        }) {
            server.serve(MANIFEST_PATH, manifest(11, url).toString().getBytes());
            checkForUpdates(activity);
            assertNull(url, started(activity));
            assertFalse(url, prefs.contains("cached_required_manifest"));
        }
        assertEquals(4, manifestRequests());
    }
}
