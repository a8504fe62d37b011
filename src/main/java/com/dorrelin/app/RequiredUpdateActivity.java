/*
 * Shows a blocking update screen that parses the manifest JSON from the launching intent and
 * closes itself unless that manifest makes an update mandatory for the installed build; otherwise
 * it lets the user download, verify and install the new APK. A button click runs download and
 * verification on one background thread. That thread reports progress to the UI through
 * runOnUiThread, and the volatile destroyed flag stops those callbacks from touching views after
 * onDestroy. Installation goes through requestInstall, which opens the unknown-sources settings
 * when install permission is missing and continues in onResume once it is granted. Every install
 * attempt verifies the file again before a FileProvider URI is handed to the system installer.
 */
package com.dorrelin.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Pantalla de actualización obligatoria: no permite volver atrás. */
public final class RequiredUpdateActivity extends Activity {
    /**
     * Carries the manifest JSON string; onCreate finishes without showing anything if parsing or
     * URL validation of it throws.
     */
    static final String EXTRA_MANIFEST = "com.dorrelin.app.UPDATE_MANIFEST";
    private static final int UNKNOWN_SOURCES_REQUEST = 7002;

    /**
     * A single worker means tasks run one after another, never in parallel; shutdownNow in
     * onDestroy interrupts the running task, and the download loop checks for that interrupt.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private UpdateManifest manifest;
    private ProgressBar progress;
    private TextView status;
    private Button action;
    /**
     * Written by the worker thread after verification succeeds; onResume reads it to continue
     * installing once install permission has been granted.
     */
    private File verifiedApk;
    /**
     * True while the user is away in the install-permission settings; onResume clears it before
     * installing, so a later resume does not launch the installer again.
     */
    private boolean waitingForInstallPermission;
    /**
     * Volatile because callbacks posted from the worker thread read it to skip UI updates once the
     * activity is destroyed.
     */
    private volatile boolean destroyed;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Paired with the false call in onDestroy, which also runs when the early finish() paths
        // below close the screen.
        AndroidUpdateManager.setUpdateScreenVisible(true);
        getWindow().setStatusBarColor(Color.rgb(2, 6, 23));
        getWindow().setNavigationBarColor(Color.rgb(2, 6, 23));
        try {
            manifest = UpdateManifest.parse(getIntent().getStringExtra(EXTRA_MANIFEST));
            // Validating here means an unacceptable URL closes the screen immediately;
            // openDownload validates again for every redirect hop.
            AndroidUpdateManager.validateDownloadUrl(this, manifest.downloadUrl);
            // The screen is closed when the installed version code does not require this update,
            // e.g. installed 40, minimum 35, latest 41 and updateRequired false.
            if (!manifest.isMandatoryFor(AndroidUpdateManager.installedVersionCode(this))) { finish(); return; }
        } catch (Exception error) { finish(); return; }
        setContentView(buildContent());
        // On API 33 and later an empty callback consumes the back gesture, as the empty
        // onBackPressed does on older versions, so the screen cannot be dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { });
    }

    @Override public void onBackPressed() { }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, but acts only after requestInstall has sent the user to settings
        // and the permission is now granted.
        if (waitingForInstallPermission && canInstallPackages()) {
            waitingForInstallPermission = false;
            if (verifiedApk != null) launchInstaller(verifiedApk);
        }
    }

    @Override protected void onDestroy() {
        destroyed = true;
        // The interrupt makes the read loop throw InterruptedException, which the worker absorbs
        // after restoring the interrupt flag.
        executor.shutdownNow();
        AndroidUpdateManager.setUpdateScreenVisible(false);
        super.onDestroy();
    }

    /**
     * Builds the whole view tree in code. It reads manifest, so it must run only after parsing
     * succeeds, and it assigns progress, status and action, which every later UI method
     * dereferences.
     */
    private View buildContent() {
        ScrollView root = new ScrollView(this); root.setFillViewport(true); root.setBackgroundColor(Color.rgb(2, 6, 23));
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(24), dp(42), dp(24), dp(32));
        root.addView(column, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView eyebrow = label("DORRELIN", 14, Color.rgb(103, 232, 249)); eyebrow.setTypeface(Typeface.DEFAULT_BOLD); eyebrow.setLetterSpacing(.24f); column.addView(eyebrow);
        TextView title = label("Nueva versión disponible", 28, Color.WHITE); title.setTypeface(Typeface.DEFAULT_BOLD); title.setGravity(Gravity.CENTER); column.addView(title, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 18, 0, 12));
        TextView description = label("Hemos actualizado Dorrelin para ofrecerte una mejor experiencia, nuevas funciones y mayor seguridad.", 16, Color.rgb(203, 213, 225)); description.setGravity(Gravity.CENTER); description.setLineSpacing(0, 1.18f); column.addView(description, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 22));

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable cardFill = new GradientDrawable(); cardFill.setColor(Color.rgb(15, 23, 42)); cardFill.setCornerRadius(dp(18)); cardFill.setStroke(dp(1), Color.rgb(30, 64, 82)); card.setBackground(cardFill);
        column.addView(card, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 22));
        TextView versions = label("Versión actual  " + currentVersionName() + "\nNueva versión  " + manifest.versionName, 15, Color.rgb(226, 232, 240)); versions.setLineSpacing(dp(5), 1); card.addView(versions);
        TextView notesTitle = label("Novedades", 14, Color.rgb(103, 232, 249)); notesTitle.setTypeface(Typeface.DEFAULT_BOLD); card.addView(notesTitle, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 18, 0, 7));
        TextView notes = label(manifest.releaseNotes, 14, Color.rgb(203, 213, 225)); notes.setLineSpacing(dp(3), 1); card.addView(notes);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setProgress(0); progress.setVisibility(View.GONE);
        column.addView(progress, margins(ViewGroup.LayoutParams.MATCH_PARENT, dp(8), 0, 0, 0, 10));
        status = label("La actualización es necesaria para continuar.", 14, Color.rgb(148, 163, 184)); status.setGravity(Gravity.CENTER); column.addView(status, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 16));
        action = new Button(this); action.setText("ACTUALIZAR AHORA"); action.setTextSize(15); action.setTextColor(Color.WHITE); action.setTypeface(Typeface.DEFAULT_BOLD); action.setAllCaps(false); action.setMinHeight(dp(54));
        GradientDrawable buttonFill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(15, 59, 102), Color.rgb(19, 111, 138)}); buttonFill.setCornerRadius(dp(15)); action.setBackground(buttonFill);
        action.setOnClickListener(view -> startDownload());
        column.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        TextView note = label("La descarga se verifica antes de abrir el instalador seguro de Android.", 12, Color.rgb(100, 116, 139)); note.setGravity(Gravity.CENTER); column.addView(note, margins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));
        return root;
    }

    /**
     * Disabling the button first stops a second click from queuing another download while this one
     * runs.
     */
    private void startDownload() {
        action.setEnabled(false); action.setText("DESCARGANDO…"); progress.setVisibility(View.VISIBLE); status.setText("Preparando descarga segura…");
        executor.execute(() -> {
            // An interrupt ends the task silently. Any other failure deletes the final APK and
            // offers a retry, with a message chosen from the exception text.
            try {
                File apk = download();
                // A percent of -1 changes only the text and leaves the progress bar where it was.
                postStatus("Verificando integridad, versión y firma…", -1);
                ApkVerifier.verify(this, apk, manifest); verifiedApk = apk;
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // The button is rebound to install the same file, and installation is
                    // requested right away without a further click.
                    progress.setProgress(100); status.setText("Descarga verificada. Android solicitará tu confirmación para instalarla."); action.setText("INSTALAR ACTUALIZACIÓN"); action.setEnabled(true); action.setOnClickListener(view -> requestInstall(apk)); requestInstall(apk);
                });
            } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            catch (Exception error) { deleteFailedFiles(); runOnUiThread(() -> showRecoverableError(messageFor(error))); }
        });
    }

    /**
     * Reuses an already complete APK if it still verifies. Otherwise it downloads into a .part
     * file named after the version code, resuming from its current length when possible, and
     * renames it to the final name only after its length equals apkSizeBytes exactly.
     */
    private File download() throws Exception {
        File updates = new File(getCacheDir(), "updates");
        if (!updates.isDirectory() && !updates.mkdirs()) throw new IllegalStateException("storage_unavailable");
        File partial = new File(updates, "dorrelin-" + manifest.versionCode + ".apk.part");
        File finalApk = new File(updates, "dorrelin-" + manifest.versionCode + ".apk");
        // A cached APK that fails verification is deleted and downloaded again; if it cannot be
        // deleted, the attempt aborts.
        if (finalApk.isFile()) { try { ApkVerifier.verify(this, finalApk, manifest); return finalApk; } catch (Exception ignored) { if (!finalApk.delete()) throw new IllegalStateException("stale_apk_cleanup_failed"); } }
        // A partial file already longer than the expected size can never become valid, so it is
        // discarded instead of being resumed.
        if (partial.length() > manifest.apkSizeBytes && !partial.delete()) throw new IllegalStateException("partial_cleanup_failed");
        // Reanuda la descarga parcial solo si el servidor responde 206 al rango pedido.
        long offset = partial.isFile() ? partial.length() : 0L;
        HttpURLConnection connection = openDownload(manifest.downloadUrl, offset, 0);
        // Resuming needs both a non-zero offset and a 206 reply; a 200 means the server ignored
        // Range and is sending the whole file.
        int code = connection.getResponseCode(); boolean resumed = offset > 0L && code == HttpURLConnection.HTTP_PARTIAL;
        // E.g. offset 1,000 answered with 200: the part file is deleted and the request is
        // repeated from byte 0 without a Range header.
        if (offset > 0L && !resumed) { connection.disconnect(); if (!partial.delete()) throw new IllegalStateException("partial_restart_failed"); connection = openDownload(manifest.downloadUrl, 0L, 0); code = connection.getResponseCode(); offset = 0L; }
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) { connection.disconnect(); throw new IllegalStateException("download_http_" + code); }
        // The file stream appends only when resumed; otherwise FileOutputStream truncates the part
        // file and writing starts over.
        try (InputStream input = new BufferedInputStream(connection.getInputStream(), 65536); OutputStream output = new BufferedOutputStream(new FileOutputStream(partial, resumed), 65536)) {
            byte[] buffer = new byte[65536]; long downloaded = offset; int read;
            // Progress counts the resumed offset, e.g. 30,000,000 of 60,000,000 bytes gives 50.
            // The interrupt is checked once per chunk, and the size limit is checked after each
            // write.
            while ((read = input.read(buffer)) >= 0) { if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); output.write(buffer, 0, read); downloaded += read; if (downloaded > manifest.apkSizeBytes) throw new SecurityException("apk_size_exceeded"); int percent = (int) Math.min(100, downloaded * 100L / manifest.apkSizeBytes); postStatus("Descargando… " + percent + "%", percent); }
        } finally { connection.disconnect(); }
        // A stream that ends early leaves the part file in place, so the next attempt can resume
        // from its length.
        if (partial.length() != manifest.apkSizeBytes) throw new IllegalStateException("download_incomplete");
        if (finalApk.exists() && !finalApk.delete()) throw new IllegalStateException("old_apk_cleanup_failed");
        if (!partial.renameTo(finalApk)) throw new IllegalStateException("download_finalize_failed");
        return finalApk;
    }

    /**
     * Follows redirects by hand: calls with redirects 0 to 3 may redirect, and the next call
     * throws, so at most three hops are followed. Each target is validated before connecting, and
     * the same Range offset is kept on every hop.
     */
    private HttpURLConnection openDownload(String url, long offset, int redirects) throws Exception {
        if (redirects > 3) throw new SecurityException("too_many_redirects");
        AndroidUpdateManager.validateDownloadUrl(this, url);
        // Automatic redirects are off so that every hop passes through validateDownloadUrl.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); connection.setInstanceFollowRedirects(false);
        // Asks for an uncompressed body so byte counts, Range offsets and the size checks all
        // refer to the APK file itself.
        connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000); connection.setRequestProperty("Accept", "application/vnd.android.package-archive"); connection.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0L) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = connection.getResponseCode();
        // A relative Location is resolved against the current URL before the next hop.
        if (code >= 300 && code < 400) { String location = connection.getHeaderField("Location"); connection.disconnect(); if (location == null) throw new SecurityException("redirect_without_location"); return openDownload(new URL(new URL(url), location).toString(), offset, redirects + 1); }
        return connection;
    }

    /**
     * Without install permission it records the pending state and opens this app's unknown-sources
     * settings; the install then continues from onResume using verifiedApk.
     */
    private void requestInstall(File apk) {
        if (!canInstallPackages()) {
            waitingForInstallPermission = true; status.setText("Permití instalar apps desde Dorrelin y regresá para continuar."); action.setText("ABRIR AJUSTES Y CONTINUAR");
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), UNKNOWN_SOURCES_REQUEST); return;
        }
        launchInstaller(apk);
    }

    /**
     * Below API 26 there is no per-app install permission, so this returns true there.
     */
    private boolean canInstallPackages() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls(); }

    private void launchInstaller(File apk) {
        try {
            // Verifying again right before launch means the installer is only given a file that
            // passes the checks at that moment; the authority is the package name plus
            // .fileprovider.
            ApkVerifier.verify(this, apk, manifest); Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            // The read grant lets the system installer open the content URI.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            status.setText("Confirmá la instalación en Android para completar la actualización.");
        } catch (Exception error) { showRecoverableError(messageFor(error)); }
    }

    /**
     * Rebinds the button to startDownload, which will reuse a cached APK that still verifies.
     */
    private void showRecoverableError(String message) { if (destroyed) return; progress.setVisibility(View.GONE); status.setText(message); action.setText("REINTENTAR"); action.setEnabled(true); action.setOnClickListener(view -> startDownload()); }
    /**
     * A negative percent updates only the text; nothing runs after onDestroy.
     */
    private void postStatus(String message, int percent) { runOnUiThread(() -> { if (!destroyed) { status.setText(message); if (percent >= 0) progress.setProgress(percent); } }); }
    /**
     * Deletes only the final APK and ignores whether deletion succeeded; the .part file stays so a
     * retry can resume.
     */
    private void deleteFailedFiles() { File updates = new File(getCacheDir(), "updates"); File finalApk = new File(updates, "dorrelin-" + manifest.versionCode + ".apk"); if (finalApk.isFile()) finalApk.delete(); }

    /**
     * Picks a message by substrings of the exception message, in order, so a message with both
     * "version" and "size" gets the first text. E.g. apk_size_exceeded gives the integrity text,
     * storage_unavailable gives the storage text, and download_http_404 falls through to the
     * generic text.
     */
    private String messageFor(Exception error) {
        String value = error.getMessage() == null ? "" : error.getMessage();
        if (value.contains("signer") || value.contains("package") || value.contains("version")) return "La actualización no pertenece a Dorrelin o no puede reemplazar esta instalación. Volvé a intentarlo más tarde.";
        if (value.contains("sha256") || value.contains("size")) return "La descarga no superó la verificación de integridad. Se eliminó el archivo y podés reintentarlo.";
        if (value.contains("storage")) return "No hay espacio disponible para completar la descarga.";
        return "No pudimos completar la actualización. Revisá tu conexión y volvé a intentarlo.";
    }

    /**
     * Shows a dash if the app's own package info cannot be found.
     */
    private String currentVersionName() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException ignored) { return "—"; } }
    private TextView label(String value, int sp, int color) { TextView text = new TextView(this); text.setText(value); text.setTextSize(sp); text.setTextColor(color); return text; }
    private LinearLayout.LayoutParams margins(int width, int height, int left, int top, int right, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params; }
    /**
     * Rounds to whole pixels, e.g. 24 dp at density 2.75 gives 66.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
