/*
 * Pins which shapes of key, script name and version are accepted, null and over-long input
 * included.
 */
package dev.renbeto.loader.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseKeysTest {

    @Test
    void shapeChecks() {
        // Lowercase with spaces around it still passes once normalized.
        assertTrue(LicenseKeys.isValidKey(LicenseKeys.normalize("  skr-2345-6789-abcd-efgh ")));
        assertFalse(LicenseKeys.isValidKey("SKR-2345-6789-ABCD-EFGI"), "I is not in the alphabet");
        assertFalse(LicenseKeys.isValidKey("SKR-2345-6789-ABCD"));
        assertFalse(LicenseKeys.isValidKey(LicenseKeys.normalize(null)));

        assertTrue(LicenseKeys.isValidScript("my-script2"));
        assertFalse(LicenseKeys.isValidScript("My-script"));
        assertFalse(LicenseKeys.isValidScript("a--b"));
        assertFalse(LicenseKeys.isValidScript("../a"));
        // A 65-character name is refused although each of its characters is allowed.
        assertFalse(LicenseKeys.isValidScript("a".repeat(65)));
        assertFalse(LicenseKeys.isValidScript(null));

        assertTrue(LicenseKeys.isValidVersion("1.0.0-beta+2"));
        assertFalse(LicenseKeys.isValidVersion(".1"));
        // 33 digits are refused, while a version with a pre-release and build part passes.
        assertFalse(LicenseKeys.isValidVersion("1".repeat(33)));
    }
}
