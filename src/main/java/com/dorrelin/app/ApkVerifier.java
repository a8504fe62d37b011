/*
 * Decides whether a downloaded APK may be installed as an update and throws SecurityException
 * naming the first check that fails. Size and SHA-256 are compared with the manifest first. The
 * archive's package info is then read to match package name, version code and signing certificates
 * against the manifest and the installed app. installedVersionCode from AndroidUpdateManager
 * provides the baseline, so an equal or older build is rejected.
 */
package com.dorrelin.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class ApkVerifier {
    private ApkVerifier() {}

    /**
     * Checks run from cheapest to costliest, and the whole file is hashed before the package
     * manager parses it.
     */
    static void verify(Context context, File apk, UpdateManifest manifest) throws Exception {
        if (!apk.isFile() || apk.length() != manifest.apkSizeBytes) {
            throw new SecurityException("apk_size_mismatch");
        }
        String digest = sha256(apk);
        if (!digest.equalsIgnoreCase(manifest.sha256)) {
            throw new SecurityException("apk_sha256_mismatch");
        }

        PackageManager pm = context.getPackageManager();
        // The same flags are used for the archive and the installed package, so signerDigests
        // reads signers from the same field for both.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo apkInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (apkInfo == null || !context.getPackageName().equals(apkInfo.packageName)) {
            throw new SecurityException("apk_package_mismatch");
        }
        long apkVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? apkInfo.getLongVersionCode()
            : apkInfo.versionCode;
        long installedVersion = AndroidUpdateManager.installedVersionCode(context);
        // Example: installed 41 and manifest 42. An APK with code 42 passes; 41 or 43 fails.
        if (apkVersion != manifest.versionCode || apkVersion <= installedVersion) {
            throw new SecurityException("apk_version_mismatch");
        }

        PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), flags);
        Set<String> installedSigners = signerDigests(installedInfo);
        Set<String> apkSigners = signerDigests(apkInfo);
        // An empty installed set is rejected, so an app and an archive that both report no signers
        // cannot match.
        if (installedSigners.isEmpty() || !installedSigners.equals(apkSigners)) {
            throw new SecurityException("apk_signer_mismatch");
        }
    }

    /**
     * Streams the file in 64 KiB blocks and returns 64 lowercase hex characters; verify compares
     * ignoring case.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value));
        return hex.toString();
    }

    /**
     * From Android P, a multi-signer package gives its current signers, and a single-signer
     * package gives its whole certificate history. Both sets must therefore list the same past and
     * present certificates. Each certificate is hashed with SHA-256, and its Arrays.toString form
     * is a set key, so order and duplicates do not matter.
     */
    private static Set<String> signerDigests(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return Collections.emptySet();
            signatures = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = info.signatures;
        }
        Set<String> result = new HashSet<>();
        if (signatures == null) return result;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) {
            digest.reset();
            result.add(Arrays.toString(digest.digest(signature.toByteArray())));
        }
        return result;
    }
}
