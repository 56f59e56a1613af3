package dev.renbeto.loader.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shape checks and hashing for license keys. Anything this class calls wrong is wrong before a
 * request leaves the server; the real checks all stay with Renbeto.
 */
public final class LicenseKeys {

    // Four groups of four from 2-9 and A-Z without I and O.
    private static final Pattern KEY = Pattern.compile("^SKR(-[2-9A-HJ-NP-Z]{4}){4}$");

    /**
     * Lowercase letters and digits in words joined by single hyphens, with no leading, trailing or
     * doubled hyphen. It also gates cache file names.
     */
    private static final Pattern SLUG = Pattern.compile("^[a-z0-9]+(?:-[a-z0-9]+)*$");

    private static final Pattern VERSION = Pattern.compile("^[0-9A-Za-z][0-9A-Za-z.+-]{0,31}$");

    private LicenseKeys() {}

    /**
     * Null becomes the empty string, which the key pattern rejects, so callers get an invalid-key
     * answer instead of a NullPointerException.
     */
    public static String normalize(String key) {
        return key == null ? "" : key.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean isValidKey(String normalizedKey) {
        return KEY.matcher(normalizedKey).matches();
    }

    public static boolean isValidScript(String script) {
        return script != null && script.length() <= 64 && SLUG.matcher(script).matches();
    }

    public static boolean isValidVersion(String version) {
        return version != null && VERSION.matcher(version).matches();
    }

    /** sha256(key), first 16 hex characters: the {@code keyHash} claim in an offline grant. */
    public static String hash(String normalizedKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalizedKey.getBytes(StandardCharsets.UTF_8));
            // 16 hex characters are the first 8 of the digest's 32 bytes.
            return HexFormat.of().formatHex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is mandated by the JCA spec
        }
    }

    /** "SKR-XXXX…", enough to recognise a key in a log line without writing it down. */
    public static String mask(String normalizedKey) {
        // A key of eight characters or fewer shows nothing at all.
        return normalizedKey.length() > 8 ? normalizedKey.substring(0, 8) + "…" : "…";
    }
}
