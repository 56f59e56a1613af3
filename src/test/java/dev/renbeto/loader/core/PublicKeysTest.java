/*
 * Covers how PublicKeys picks the keys to verify a grant's kid: a pinned key is used alone and the
 * service is never asked; without a pin the saved file is read first, and an unknown kid fetches
 * the service's list, saves it back to the file and refreshes again at most once in five minutes,
 * and only when the second argument is true.
 */
package dev.renbeto.loader.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicKeysTest {

    private static final String KEYS = "/v1/public-key";

    @Test
    void aPinnedKeyIsUsedAlone(@TempDir Path dir) throws Exception {
        KeyPair pinned = Fixtures.keyPair();
        try (Fixtures.Service service = new Fixtures.Service()) {
            PublicKeys keys = new PublicKeys(Fixtures.spki(pinned), dir.resolve("public-key.txt"),
                    new LicensingClient(service.uri(), "test"));
            PublicKey key = Grants.publicKey(Fixtures.spki(pinned));
            // A null kid still gets the pinned key.
            assertEquals(List.of(key), keys.forKeyId(null, true));
            assertEquals(List.of(key), keys.forKeyId(Grants.keyId(key), true));
            // A kid that matches no key gives an empty list, and with a pin nothing is fetched
            // even then.
            assertTrue(keys.forKeyId("0123456789abcdef", true).isEmpty());
            assertTrue(service.requests.isEmpty());
        }
    }

    @Test
    void theSavedCopyIsReadAndAnUnknownIdRefreshesAtMostEveryFiveMinutes(@TempDir Path dir) throws Exception {
        PublicKey saved = Grants.publicKey(Fixtures.spki(Fixtures.keyPair()));
        KeyPair rotated = Fixtures.keyPair();
        PublicKey fetched = Grants.publicKey(Fixtures.spki(rotated));
        Path copy = dir.resolve("public-key.txt");
        // A pair with no private key only so Fixtures.spki can encode a bare public key.
        Files.writeString(copy, Fixtures.spki(new KeyPair(saved, null)) + "\n");
        Fixtures.TestClock clock = new Fixtures.TestClock();
        try (Fixtures.Service service = new Fixtures.Service()) {
            service.answer(KEYS, 200, "{\"keys\":[{\"spki\":\"" + Fixtures.spki(rotated) + "\"}]}");
            // An empty pin counts as no pin, so the saved file and the service are used.
            PublicKeys keys = new PublicKeys("", copy, new LicensingClient(service.uri(), "test"), clock);

            assertEquals(List.of(saved), keys.forKeyId(Grants.keyId(saved), true));
            assertEquals(0, service.count(KEYS));

            // The rotated key's kid isn't in the saved file, so one fetch happens and the file is
            // rewritten with the service's list.
            assertEquals(List.of(fetched), keys.forKeyId(Grants.keyId(fetched), true));
            assertEquals(1, service.count(KEYS));
            assertEquals(Fixtures.spki(rotated), Files.readString(copy).trim());

            // Within five minutes of that fetch, another unknown kid is answered without asking
            // the service.
            assertTrue(keys.forKeyId("0123456789abcdef", true).isEmpty());
            assertEquals(1, service.count(KEYS), "no second refresh within five minutes");
            clock.now = clock.now.plus(Duration.ofMinutes(6));
            assertTrue(keys.forKeyId("0123456789abcdef", false).isEmpty());
            assertEquals(1, service.count(KEYS), "no refresh while offline");
            // Six minutes on and with the argument true, the same unknown kid fetches again.
            keys.forKeyId("0123456789abcdef", true);
            assertEquals(2, service.count(KEYS));
        }
    }
}
