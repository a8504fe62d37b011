/*
 * Tests UpdateManifest, which parses a JSON update manifest and decides whether an update is
 * forced. parse is expected to accept alternate keys, normalize values, fill in defaults and
 * reject bad fields with fixed messages. isMandatoryFor is expected to judge an installed version
 * code against the parsed manifest. Each test starts from valid(), a manifest that passes every
 * check, and changes only a few keys, so a failure points at the key that was changed.
 */
package com.dorrelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateManifestTest {
    /**
     * Baseline: versionCode 20, minimumVersionCode 15, size 1000 and a 64-character lowercase hex
     * hash; the boundaries tested below are set against these numbers.
     */
    private static JSONObject valid() throws Exception {
        return new JSONObject().put("versionName", "2.0.0").put("versionCode", 20).put("minimumVersionCode", 15)
            .put("apkUrl", "https://app.sample-dating.example/a.apk").put("apkSizeBytes", 1000).put("sha256", "ab".repeat(32))
            .put("status", "PUBLISHED").put("available", true);
    }

    @Test
    public void parseReadsTheAlternateKeysAndFillsTheDefaults() throws Exception {
        // Both the primary and the alternate keys are present, and the primary ones must win:
        // "version" 9 is ignored, and updateRequired false beats mandatory true.
        UpdateManifest both = UpdateManifest.parse(valid().put("version", "9").put("downloadUrl", "https://x/b.apk")
            .put("sizeBytes", 5).put("mandatory", true).put("updateRequired", false).toString());
        assertEquals("2.0.0", both.versionName);
        assertEquals("https://app.sample-dating.example/a.apk", both.downloadUrl);
        assertEquals(1000, both.apkSizeBytes);
        assertFalse(both.updateRequired);

        // Only alternate keys here, with a padded version, an uppercase hash, a lowercase status
        // and no releaseNotes.
        JSONObject alternate = new JSONObject().put("version", " 2.1 ").put("versionCode", 21).put("minimumVersionCode", 1)
            .put("downloadUrl", "https://app.sample-dating.example/c.apk").put("sizeBytes", 7).put("sha256", "AB".repeat(32))
            .put("mandatory", true).put("status", "published").put("available", true);
        UpdateManifest parsed = UpdateManifest.parse(alternate.toString());
        assertEquals("2.1", parsed.versionName);
        assertEquals("https://app.sample-dating.example/c.apk", parsed.downloadUrl);
        assertEquals(7, parsed.apkSizeBytes);
        // The uppercase hash must come back lowercased.
        assertEquals("ab".repeat(32), parsed.sha256);
        assertTrue(parsed.updateRequired);
        assertTrue(parsed.available);
        // With no releaseNotes key, the fixed default text is expected.
        assertEquals("Mejoras de rendimiento, seguridad y notificaciones.", parsed.releaseNotes);

        // A missing status falls back to DRAFT, which is unavailable even though available is
        // true.
        alternate.remove("status");
        UpdateManifest draft = UpdateManifest.parse(alternate.toString());
        assertEquals("DRAFT", draft.status);
        assertFalse(draft.available);
        // A PUBLISHED manifest without the available key is also unavailable.
        alternate.put("status", "PUBLISHED").remove("available");
        assertFalse(UpdateManifest.parse(alternate.toString()).available);
    }

    @Test
    public void parseRejectsEachInvalidField() throws Exception {
        // Each row holds a key, a value to put (null means the key is removed) and the exact
        // expected message. For example, minimumVersionCode "21" exceeds versionCode 20, and being
        // a string does not stop it reaching that comparison.
        String[][] cases = {
            {"versionName", " ", "required_value_missing"},
            {"versionCode", null, "invalid_version_metadata"},
            {"minimumVersionCode", "21", "minimum_version_exceeds_latest"},
            {"apkSizeBytes", "500000001", "invalid_apk_metadata"},
            {"sha256", "g".repeat(64), "invalid_sha256"},
        };
        for (String[] entry : cases) {
            JSONObject json = valid();
            if (entry[1] == null) json.remove(entry[0]); else json.put(entry[0], entry[1]);
            // The key is the assertion message, so a missing throw names the field.
            Exception error = assertThrows(entry[0], IllegalArgumentException.class, () -> UpdateManifest.parse(json.toString()));
            assertEquals(entry[0] + "=" + entry[1], entry[2], error.getMessage());
        }
    }

    @Test
    public void releaseNotesComeFromAnArrayOrAString() throws Exception {
        // There are 11 entries: a padded one, a blank one, a 300-character one and eight more. The
        // blank one is dropped, leaving 10, and only 7 bullets are kept: "Chat nuevo", 240 x's,
        // then "línea 0" to "línea 4". Each is trimmed and given a "• " prefix.
        JSONArray lines = new JSONArray().put(" Chat nuevo ").put(" ").put("x".repeat(300));
        for (int i = 0; i < 8; i++) lines.put("línea " + i);
        String notes = UpdateManifest.parse(valid().put("releaseNotes", lines).toString()).releaseNotes;
        String[] bullets = notes.split("\n");
        assertEquals(7, bullets.length);
        assertEquals("• Chat nuevo", bullets[0]);
        assertEquals("• " + "x".repeat(240), bullets[1]);
        assertEquals("• línea 4", bullets[6]);

        // A plain string is trimmed and then cut to 1800 characters.
        assertEquals("t".repeat(1800), UpdateManifest.parse(valid().put("releaseNotes", "  " + "t".repeat(2000)).toString()).releaseNotes);
        // An array holding only blank lines falls back to the default text.
        assertEquals("Mejoras de rendimiento, seguridad y notificaciones.",
            UpdateManifest.parse(valid().put("releaseNotes", new JSONArray().put(" ")).toString()).releaseNotes);
    }

    @Test
    public void isMandatoryForBelowTheMinimumOrWhenRequiredBelowTheLatest() throws Exception {
        // An optional manifest is forced only below the minimum, so 14 is forced and 15 is not. A
        // required one is forced for any code below the latest, so 19 is forced and 20 is not.
        UpdateManifest optional = UpdateManifest.parse(valid().toString());
        UpdateManifest required = UpdateManifest.parse(valid().put("updateRequired", true).toString());
        assertTrue(optional.isMandatoryFor(14));
        assertFalse(optional.isMandatoryFor(15));
        assertTrue(required.isMandatoryFor(19));
        assertFalse(required.isMandatoryFor(20));
        // A DRAFT manifest is never forced, even for 14, which is below the minimum.
        assertFalse(UpdateManifest.parse(valid().put("status", "DRAFT").toString()).isMandatoryFor(14));
    }
}
