/*
 * Parses update JSON into an immutable value. It accepts alternate key names, trims and normalizes
 * strings, and rejects out-of-range metadata with IllegalArgumentException messages that name the
 * problem. After validation it rebuilds the object so that available stays true only for a
 * PUBLISHED status, and isMandatoryFor then decides from the installed version code whether the
 * update must be forced.
 */
package com.dorrelin.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Manifiesto de actualización validado. */
final class UpdateManifest {
    final String versionName;
    final long versionCode;
    final long minimumVersionCode;
    final String downloadUrl;
    final long apkSizeBytes;
    final String sha256;
    final String releaseNotes;
    final String status;
    final boolean available;
    final boolean updateRequired;

    UpdateManifest(String versionName, long versionCode, long minimumVersionCode,
                   String downloadUrl, long apkSizeBytes, String sha256, String releaseNotes,
                   String status, boolean available, boolean updateRequired) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minimumVersionCode = minimumVersionCode;
        this.downloadUrl = downloadUrl;
        this.apkSizeBytes = apkSizeBytes;
        this.sha256 = sha256;
        this.releaseNotes = releaseNotes;
        this.status = status;
        this.available = available;
        this.updateRequired = updateRequired;
    }

    /**
     * When both keys of a pair are present the first wins: versionName over version, apkUrl over
     * downloadUrl, apkSizeBytes over sizeBytes, updateRequired over mandatory. Missing numbers
     * become -1, and a missing status becomes DRAFT.
     */
    static UpdateManifest parse(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        UpdateManifest manifest = new UpdateManifest(
            nonEmpty(object.optString("versionName", object.optString("version", ""))),
            object.optLong("versionCode", -1L),
            object.optLong("minimumVersionCode", -1L),
            nonEmpty(object.optString("apkUrl", object.optString("downloadUrl", ""))),
            object.optLong("apkSizeBytes", object.optLong("sizeBytes", -1L)),
            nonEmpty(object.optString("sha256", "")).toLowerCase(Locale.ROOT),
            notes(object.opt("releaseNotes")),
            nonEmpty(object.optString("status", "DRAFT")).toUpperCase(Locale.ROOT),
            object.optBoolean("available", false),
            object.optBoolean("updateRequired", object.optBoolean("mandatory", false))
        );
        // Version codes must be at least 1, so a missing versionCode or minimumVersionCode fails
        // here.
        if (manifest.versionName.length() > 80 || manifest.versionCode < 1 || manifest.minimumVersionCode < 1)
            throw new IllegalArgumentException("invalid_version_metadata");
        if (manifest.minimumVersionCode > manifest.versionCode)
            throw new IllegalArgumentException("minimum_version_exceeds_latest");
        // The size must be between 1 and 500,000,000 bytes.
        if (manifest.downloadUrl.length() > 2048 || manifest.apkSizeBytes < 1
            || manifest.apkSizeBytes > 500_000_000L)
            throw new IllegalArgumentException("invalid_apk_metadata");
        // The hash was lowercased above, so uppercase hex input also passes.
        if (!manifest.sha256.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("invalid_sha256");
        // The rebuild folds the status check into available.
        return new UpdateManifest(manifest.versionName, manifest.versionCode,
            manifest.minimumVersionCode, manifest.downloadUrl, manifest.apkSizeBytes, manifest.sha256,
            manifest.releaseNotes, manifest.status,
            manifest.available && "PUBLISHED".equals(manifest.status), manifest.updateRequired);
    }

    /**
     * E.g. installed 10, minimum 12: mandatory. Installed 13, minimum 12, latest 15: mandatory
     * only if updateRequired. Installed 15: never mandatory.
     */
    boolean isMandatoryFor(long installedVersionCode) {
        return available && "PUBLISHED".equals(status)
            && (installedVersionCode < minimumVersionCode
            || (updateRequired && installedVersionCode < versionCode));
    }

    /**
     * An array keeps at most its first eight entries, skips blank ones, trims each and cuts it to
     * 240 characters behind a bullet. A string is trimmed and cut to 1800 characters. Anything
     * else, or an empty result, gives the default text.
     */
    private static String notes(Object value) {
        if (value instanceof JSONArray array) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < Math.min(array.length(), 8); i++) {
                String line = array.optString(i, "").trim();
                if (!line.isEmpty()) lines.add("• " + line.substring(0, Math.min(line.length(), 240)));
            }
            return lines.isEmpty() ? "Mejoras de rendimiento, seguridad y notificaciones." : String.join("\n", lines);
        }
        String text = value instanceof String raw ? raw.trim() : "";
        return text.isEmpty() ? "Mejoras de rendimiento, seguridad y notificaciones." : text.substring(0, Math.min(text.length(), 1800));
    }

    /**
     * Null or blank values throw required_value_missing.
     */
    private static String nonEmpty(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) throw new IllegalArgumentException("required_value_missing");
        return normalized;
    }
}
