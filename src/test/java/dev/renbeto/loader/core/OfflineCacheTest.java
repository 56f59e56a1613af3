/*
 * Checks that renewGrant replaces only the grant of a saved entry, keeping its payload and
 * release, and that a half-written cache file loads as empty instead of throwing.
 */
package dev.renbeto.loader.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineCacheTest {

    @Test
    void renewKeepsThePayloadAndACorruptFileReadsAsAbsent(@TempDir Path dir) throws Exception {
        OfflineCache cache = new OfflineCache(dir);
        // These fields are never decrypted here, so any base64 text round-trips.
        EncryptedPayload payload = new EncryptedPayload("aes-256-gcm", "c2FsdA==", "aXY=", "ZGF0YQ==", "dGFn");
        Release release = new Release("1.0.0", List.of("2.9"), List.of(), List.of("SkBee"));
        cache.save("my-script", new Handshake("session", "old-grant", release, "1.1.0", payload));

        cache.renewGrant("my-script", "new-grant");
        assertEquals(new OfflineCache.Entry("my-script", payload, "new-grant", release), cache.load("my-script").orElseThrow());

        // The file is named after the script; a cut-off JSON object there must read as no entry.
        Files.writeString(dir.resolve("my-script.json"), "{\"script\":\"my-script\",");
        assertTrue(cache.load("my-script").isEmpty());
    }
}
