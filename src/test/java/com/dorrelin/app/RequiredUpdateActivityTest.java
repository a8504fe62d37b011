package com.dorrelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import versionservice.VersionService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkShadows.ShadowIncrementalManager.class, ApkShadows.ShadowApkSigningInfo.class})
public class RequiredUpdateActivityTest {
    private static final String APK_PATH = "/android/dorrelin-11.apk";
    private VersionService server;
    private PackageManager pm;
    private byte[] apk;

    @Before
    public void start() throws Exception {
        server = Fixtures.versionService();
        // Each test has its own cache folder, which FileProvider caches for the life of the process.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        apk = Fixtures.apk(11, "release");
        // The installed app is signed by the release key, as a device's copy is.
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(false);
        SigningInfo installed = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed)).setSignatures(new Signature[] {
            new Signature(Fixtures.keys("release").getCertificate("release").getEncoded())
        });
        shadowOf(pm).getInternalMutablePackageInfo("com.dorrelin.app").signingInfo = installed;
    }

    @After
    public void stop() {
        server.close();
    }

    private JSONObject manifestFor(byte[] served) throws Exception {
        return AndroidUpdateManagerTest.mandatory().put("apkSizeBytes", served.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(served)))
            .put("releaseNotes", new JSONArray().put("Chat más rápido"));
    }

    private static ActivityController<RequiredUpdateActivity> open(JSONObject manifest) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequiredUpdateActivity.class)
            .putExtra(RequiredUpdateActivity.EXTRA_MANIFEST, manifest.toString());
        return Robolectric.buildActivity(RequiredUpdateActivity.class, intent).setup();
    }

    private static TextView view(RequiredUpdateActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    private static Intent awaitStarted(RequiredUpdateActivity activity) throws Exception {
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertInstallerGets(RequiredUpdateActivity activity, Intent installer) {
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.dorrelin.app.fileprovider/updates/dorrelin-11.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(activity.getCacheDir(), "updates/dorrelin-11.apk").isFile());
    }

    @Test
    public void theVerifiedApkGoesToTheInstallerOnceInstallsAreAllowed() throws Exception {
        server.serve(APK_PATH, apk);
        server.redirectOnce(APK_PATH, "https://www.sample-dating.example" + APK_PATH);
        ActivityController<RequiredUpdateActivity> controller = open(manifestFor(apk));
        RequiredUpdateActivity activity = controller.get();
        view(activity, "Versión actual  1.0.0\nNueva versión  1.1.0");
        view(activity, "• Chat más rápido");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        TextView status = view(activity, "La actualización es necesaria para continuar.");
        ViewGroup column = (ViewGroup) status.getParent();
        ProgressBar bar = (ProgressBar) column.getChildAt(column.indexOfChild(status) - 1);

        view(activity, "ACTUALIZAR AHORA").performClick();
        Intent settings = awaitStarted(activity);
        assertEquals(100, bar.getProgress());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dorrelin.app", settings.getDataString());

        shadowOf(pm).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertInstallerGets(activity, awaitStarted(activity));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void aDownloadResumesFromThePartFile() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(true);
        server.serve(APK_PATH, apk);
        RequiredUpdateActivity activity = open(manifestFor(apk)).get();
        File updates = new File(activity.getCacheDir(), "updates");
        updates.mkdirs();
        Files.write(new File(updates, "dorrelin-11.apk.part").toPath(), Arrays.copyOf(apk, 1000));

        view(activity, "ACTUALIZAR AHORA").performClick();

        assertInstallerGets(activity, awaitStarted(activity));
        assertEquals(List.of(APK_PATH + " bytes=1000-"), server.requests);
    }

    @Test
    public void anApkSignedByAnotherKeyIsRefused() throws Exception {
        byte[] foreign = Fixtures.apk(11, "other");
        assertRefused(foreign, manifestFor(foreign),
            "La actualización no pertenece a Dorrelin o no puede reemplazar esta instalación. Volvé a intentarlo más tarde.");
    }

    @Test
    public void anApkWithAnotherSha256IsRefusedAndDeleted() throws Exception {
        assertRefused(apk, manifestFor(apk).put("sha256", "0".repeat(64)),
            "La descarga no superó la verificación de integridad. Se eliminó el archivo y podés reintentarlo.");
    }

    private void assertRefused(byte[] served, JSONObject manifest, String message) throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(true);
        server.serve(APK_PATH, served);
        RequiredUpdateActivity activity = open(manifest).get();
        TextView status = view(activity, "La actualización es necesaria para continuar.");
        TextView action = view(activity, "ACTUALIZAR AHORA");

        action.performClick();
        Host.await(() -> "REINTENTAR".contentEquals(action.getText()));
        assertEquals(message, status.getText().toString());
        assertFalse(new File(activity.getCacheDir(), "updates/dorrelin-11.apk").exists());

        action.performClick();
        Host.await(() -> server.requests.size() == 2 && "REINTENTAR".contentEquals(action.getText()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aManifestThatIsNotMandatoryOrDoesNotParseClosesTheScreen() throws Exception {
        assertTrue(open(manifestFor(apk).put("minimumVersionCode", 10)).get().isFinishing());
        assertTrue(open(new JSONObject().put("versionCode", 11)).get().isFinishing());
    }
}
