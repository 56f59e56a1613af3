/*
 * Builds the test inputs the loader checks: Ed25519 key pairs, offline grants in the compact form
 * Grants verifies, payloads encrypted the way PayloadCrypto decrypts, and whole handshake answers
 * that bundle a grant and a payload. Grants always name SERVER and the hash of KEY, and handshake
 * payloads are always encrypted for KEY and SERVER, so a test that fetches with another key or
 * fingerprint sees the checks fail. TestClock moves only when a test assigns its field. Service is
 * an HTTP server on loopback that records each request and answers each path with whatever the
 * test last set.
 */
package dev.renbeto.loader.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keys, grants and payloads made at run time, behind the licence check as a test begins, and a
 * licensing service on loopback whose answers the test sets. Nothing of this is shipped.
 */
public final class Fixtures {

    /**
     * The licence key that grants and handshake payloads are made for: each grant's keyHash is
     * LicenseKeys.hash of it, and handshake payloads are encrypted under it.
     */
    public static final String KEY = "SKR-2345-6789-ABCD-EFGH";
    /**
     * The fingerprint every grant names and every handshake payload is keyed to; PluginJobsTest
     * writes it as the server-id file so the plug-in's ID matches it.
     */
    public static final String SERVER = "testserver0001";

    private Fixtures() {}

    /**
     * A fresh pair on each call, so two calls give keys that can't verify each other's grants.
     */
    public static KeyPair keyPair() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    /**
     * Base64 X.509 SubjectPublicKeyInfo, the text Grants.publicKey reads and the text the config's
     * public-key and the public-key.txt file hold.
     */
    public static String spki(KeyPair pair) {
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    /** An offline grant for this server and KEY, in the format Grants documents. */
    public static String grant(KeyPair signer, String script, String version, Instant expires)
            throws GeneralSecurityException {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "EdDSA");
        // The kid comes from the signing key through Grants.keyId, so PublicKeys can match this
        // grant to a pinned or listed key.
        header.addProperty("kid", Grants.keyId(signer.getPublic()));
        JsonObject claims = new JsonObject();
        claims.addProperty("type", "offline");
        claims.addProperty("licenseId", "lic-1");
        claims.addProperty("script", script);
        claims.addProperty("fingerprint", SERVER);
        claims.addProperty("keyHash", LicenseKeys.hash(KEY));
        claims.addProperty("version", version);
        // Whole epoch seconds, so any fraction of a second in expires is dropped; the tests
        // compare expiries with getEpochSecond for that reason.
        claims.addProperty("exp", expires.getEpochSecond());
        Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
        // Both parts are base64url without padding, and the signature covers their text joined by
        // a dot, which is exactly what Grants.verify rebuilds from the first two parts.
        String signed = base64url.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature ed25519 = Signature.getInstance("Ed25519");
        ed25519.initSign(signer.getPrivate());
        ed25519.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + base64url.encodeToString(ed25519.sign());
    }

    public static EncryptedPayload encrypt(String source, String key, String fingerprint) throws GeneralSecurityException {
        // Follows PayloadCrypto.decrypt in reverse: a random 16-byte salt and 12-byte IV, with the
        // key from PayloadCrypto.key over key and fingerprint, so encrypting one source twice
        // gives different output each time.
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, PayloadCrypto.key(key, fingerprint, salt), new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(source.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder base64 = Base64.getEncoder();
        // The GCM output is the ciphertext followed by the 16-byte tag; the last 16 bytes go to
        // tag and the rest to data, which decrypt joins back in that order. A 30-byte source seals
        // to 46 bytes: 30 of data, 16 of tag.
        return new EncryptedPayload("aes-256-gcm", base64.encodeToString(salt), base64.encodeToString(iv),
                base64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)),
                base64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
    }

    /** A handshake answer: the script at this version, granted until the expiry, for this server and KEY. */
    public static String handshake(KeyPair signer, String script, String version, String latest, Instant expires)
            throws GeneralSecurityException {
        JsonObject release = new JsonObject();
        release.addProperty("version", version);
        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", "session");
        // The grant and the release carry the same version; the session token is the fixed text
        // "session".
        json.addProperty("offlineGrant", grant(signer, script, version, expires));
        json.add("release", release);
        json.addProperty("latestVersion", latest);
        // The source is two lines of Skript that broadcast the script name, which is why
        // PluginJobsTest sees my-script.sk load with 2 lines.
        json.add("payload", new Gson().toJsonTree(encrypt("on load:\n\tbroadcast \"" + script + "\"", KEY, SERVER)));
        return json.toString();
    }

    /** A clock the test moves. */
    public static final class TestClock extends Clock {

        /**
         * Public and mutable: a test moves time by assigning it, as PublicKeysTest does with a
         * six-minute step; it stays fixed until reassigned.
         */
        public Instant now = Instant.now();

        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Instants don't depend on the zone, so the same clock is returned and it keeps
            // reporting UTC.
            return this;
        }
    }

    /** A licensing service on loopback: each path answers what the test set, 404 otherwise. */
    public static final class Service implements AutoCloseable {

        private final HttpServer http;
        /**
         * Path to a status and body pair, both as text; a concurrent map because requests are
         * handled off the test thread while the test changes answers.
         */
        private final Map<String, String[]> answers = new ConcurrentHashMap<>();
        /**
         * Each request as its path, a space, then its UTF-8 body, in arrival order; count depends
         * on that space.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();

        public Service() throws IOException {
            // Port 0 takes any free port, read back by uri; a backlog of 0 leaves the system
            // default.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The request is recorded before the answer is chosen, so requests to unset paths
                // are counted too.
                requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] answer = answers.getOrDefault(path, new String[] {"404", ""});
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked
                // body, so an empty answer is sent as -1.
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
        }

        /**
         * Replaces any earlier answer for the path, so a test can switch a path from 200 to 503
         * midway; returns this for chaining.
         */
        public Service answer(String path, int status, String body) {
            answers.put(path, new String[] {String.valueOf(status), body});
            return this;
        }

        public long count(String path) {
            // Matching the path plus a space keeps a path from also counting longer paths that
            // start with it.
            return requests.stream().filter(r -> r.startsWith(path + " ")).count();
        }

        public URI uri() {
            return URI.create("http://127.0.0.1:" + http.getAddress().getPort());
        }

        @Override
        public void close() {
            // Stops at once without waiting for open exchanges; PluginJobsTest closes it midway so
            // later handshakes can't connect, which the loader reports as an outage.
            http.stop(0);
        }
    }
}
