/*
 * Starts a background check of a remote update manifest and, when the manifest says the installed
 * build must update, opens RequiredUpdateActivity with the raw manifest JSON. A call to check
 * either reuses the cached required manifest while a cooldown runs or hands a fetch to a single
 * worker thread. That worker fetches, parses and validates the manifest, compares it with the
 * installed version code, and caches or clears it in shared preferences. The static flags and
 * timestamps are shared by every activity that calls check, so throttling and the visible-screen
 * guard apply process-wide.
 */
package com.dorrelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class AndroidUpdateManager {
    private static final String PREFS = "dorrelin_update_state";
    private static final String CACHED_REQUIRED_MANIFEST = "cached_required_manifest";
    /**
     * Cooldown used once any check has succeeded: 15 × 60 × 1000 = 900,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 15 * 60 * 1000L;
    /**
     * Shorter cooldown of 60,000 ms used until the first successful check, so failed fetches are
     * retried sooner.
     */
    private static final long RETRY_INTERVAL_MS = 60 * 1000L;
    /**
     * fetchManifest compares this against the number of characters read so far and aborts past it.
     */
    private static final int MAX_MANIFEST_BYTES = 256 * 1024;
    /**
     * One worker thread, so manifest fetches run off the UI thread and never overlap each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set while a fetch is queued or running; compareAndSet in check lets only one caller start a
     * fetch.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean(false);
    /**
     * Set through setUpdateScreenVisible; while true, check and show do nothing, so the
     * required-update screen is not launched on top of itself.
     */
    private static volatile boolean updateScreenVisible = false;
    private static volatile long lastAttempt = 0L;
    private static volatile long lastSuccessfulCheck = 0L;

    private AndroidUpdateManager() {}

    static void check(Activity activity, boolean force) {
        if (activity == null || activity.isFinishing() || updateScreenVisible) return;
        long now = System.currentTimeMillis();
        // Example: no success yet, last attempt 30,000 ms ago, so 30,000 < 60,000 and a non-forced
        // call is throttled; after a success it stays throttled until 900,000 ms pass.
        long cooldown = lastSuccessfulCheck > 0L ? CHECK_INTERVAL_MS : RETRY_INTERVAL_MS;
        if (!force && now - lastAttempt < cooldown) {
            // Even when throttled, a cached mandatory manifest is shown again, so the required
            // screen returns without a network call.
            showCachedIfRequired(activity);
            return;
        }
        if (!CHECKING.compareAndSet(false, true)) return;
        // Recorded before the fetch runs, so a failed attempt also starts the cooldown.
        lastAttempt = now;
        // The worker uses the application context for prefs and package queries; the activity is
        // used only to post UI work.
        Context appContext = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                String manifestJson = fetchManifest(appContext);
                UpdateManifest manifest = UpdateManifest.parse(manifestJson);
                validateDownloadUrl(appContext, manifest.downloadUrl);
                long installed = installedVersionCode(appContext);
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // The raw JSON is cached only for a mandatory update, so later throttled or failed
                // checks can still show it; a non-mandatory result clears any earlier cache.
                if (manifest.isMandatoryFor(installed)) {
                    prefs.edit().putString(CACHED_REQUIRED_MANIFEST, manifestJson).apply();
                    activity.runOnUiThread(() -> show(activity, manifestJson));
                } else {
                    prefs.edit().remove(CACHED_REQUIRED_MANIFEST).apply();
                }
                // Updated only on success, so after failures the 60,000 ms retry cooldown keeps
                // applying.
                lastSuccessfulCheck = System.currentTimeMillis();
            } catch (Exception ignored) {
                // Any failure in fetch, parse, URL validation or version lookup falls back to the
                // cached required manifest, on the UI thread.
                activity.runOnUiThread(() -> showCachedIfRequired(activity));
            } finally {
                // Always cleared, even on failure, so the next check can start a new fetch.
                CHECKING.set(false);
            }
        });
    }

    static void setUpdateScreenVisible(boolean visible) {
        updateScreenVisible = visible;
    }

    /**
     * From Android P the long version code is read; older releases only expose the int
     * versionCode.
     */
    static long installedVersionCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * Accepts only https URLs without user info whose host equals, ignoring case, the configured
     * update_download_host or one of three fixed names; any other host, including subdomains,
     * throws SecurityException.
     */
    static void validateDownloadUrl(Context context, String downloadUrl) throws Exception {
        URL url = new URL(downloadUrl);
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null) {
            throw new SecurityException("update_url_must_be_https");
        }
        String host = url.getHost();
        boolean hosted = context.getString(R.string.update_download_host).equalsIgnoreCase(host)
            || "app.sample-dating.example".equalsIgnoreCase(host)
            || "sample-dating.example".equalsIgnoreCase(host)
            || "www.sample-dating.example".equalsIgnoreCase(host);
        if (!hosted) throw new SecurityException("untrusted_update_host");
    }

    /**
     * Re-parses, re-validates and re-checks the cached manifest before showing it. If the
     * installed build no longer needs it, nothing is shown, but the cache is kept. Any exception
     * deletes the cache, so a bad entry does not fail on every call.
     */
    private static void showCachedIfRequired(Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String manifestJson = prefs.getString(CACHED_REQUIRED_MANIFEST, null);
            if (manifestJson != null) {
                UpdateManifest manifest = UpdateManifest.parse(manifestJson);
                validateDownloadUrl(activity, manifest.downloadUrl);
                if (manifest.isMandatoryFor(installedVersionCode(activity))) show(activity, manifestJson);
            }
        } catch (Exception ignored) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(CACHED_REQUIRED_MANIFEST).apply();
        }
    }

    private static void show(Activity activity, String manifestJson) {
        // Checked again because this runs later on the UI thread, after the activity may have
        // started finishing or the update screen may have opened.
        if (activity.isFinishing() || updateScreenVisible) return;
        Intent intent = new Intent(activity, RequiredUpdateActivity.class)
            .putExtra(RequiredUpdateActivity.EXTRA_MANIFEST, manifestJson)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Makes a GET request to the configured manifest URL with caching disabled, a 10 s connect and
     * 15 s read timeout, and the installed version code in a custom header. Any status other than
     * 200 throws, which sends check to its cached-manifest fallback.
     */
    private static String fetchManifest(Context context) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.update_manifest_url)).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("X-Dorrelin-Android-Version", String.valueOf(installedVersionCode(context)));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("version_service_http_error");
            }
            try (InputStream input = connection.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                StringBuilder out = new StringBuilder();
                char[] buffer = new char[4096];
                int read;
                // The size check runs after each chunk of up to 4,096 characters is appended, so
                // the total can pass the limit by less than one chunk before it throws.
                while ((read = reader.read(buffer)) >= 0) {
                    out.append(buffer, 0, read);
                    if (out.length() > MAX_MANIFEST_BYTES) throw new IllegalStateException("manifest_too_large");
                }
                return out.toString();
            }
        } finally {
            connection.disconnect();
        }
    }
}
