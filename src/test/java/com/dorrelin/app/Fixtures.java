package com.dorrelin.app;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import versionservice.VersionService;

/** Test data made on this machine: keys by keytool, APKs by aapt and apksigner, and the stand-in version service. */
final class Fixtures {
    static final String PASSWORD = "dorrelin";
    private static final Path DIR = Path.of("target", "fixtures");

    private Fixtures() {}

    /** A key whose certificate names the app's hosts, so that it serves TLS for them and signs APKs. */
    static KeyStore keys(String name) throws Exception {
        Path file = DIR.resolve(name + ".p12");
        if (!Files.exists(file)) {
            run("keytool", "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + name,
                "-ext", "SAN=dns:app.sample-dating.example,dns:www.sample-dating.example,dns:sample-dating.example");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(file)) {
            keys.load(input, PASSWORD.toCharArray());
        }
        return keys;
    }

    /** Starts the stand-in on port 443, which the hosts file given to the JVM puts on this machine, and trusts it. */
    static VersionService versionService() throws Exception {
        KeyStore keys = keys("release");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return new VersionService(443, keys, PASSWORD.toCharArray());
    }

    /** A real APK of package com.dorrelin.app at versionCode, v2-signed by the named key. */
    static byte[] apk(long versionCode, String signer) throws Exception {
        keys(signer);
        Path signed = DIR.resolve("dorrelin-" + versionCode + "-" + signer + ".apk");
        if (!Files.exists(signed)) {
            Path manifest = DIR.resolve("AndroidManifest.xml");
            Path unsigned = DIR.resolve("unsigned.apk");
            Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.dorrelin.app\""
                + " android:versionCode=\"" + versionCode + "\"><uses-sdk android:minSdkVersion=\"23\" android:targetSdkVersion=\"34\"/><application/></manifest>");
            run("aapt", "package", "-f", "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.toString());
            run("apksigner", "sign", "--ks", DIR.resolve(signer + ".p12").toString(), "--ks-pass", "pass:" + PASSWORD,
                "--v4-signing-enabled", "false", "--out", signed.toString(), unsigned.toString());
        }
        return Files.readAllBytes(signed);
    }

    private static void run(String... command) throws Exception {
        Files.createDirectories(DIR);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + output);
    }
}
