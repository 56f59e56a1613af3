/*
 * Checks Grants.verify with a grant signed at run time: the claims come back under the right key
 * among several, and each way a token can fail, an unknown key, no keys, a past expiry, swapped
 * claims or text that isn't a token, gives empty instead of an exception.
 */
package dev.renbeto.loader.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class GrantsTest {

    @Test
    void verifiesTheSignatureUnderAKnownKeyUntilExpiry() throws Exception {
        KeyPair signer = Fixtures.keyPair();
        PublicKey key = Grants.publicKey(Fixtures.spki(signer));
        PublicKey other = Fixtures.keyPair().getPublic();
        Instant now = Instant.now();
        String token = Fixtures.grant(signer, "my-script", "1.0.0", now.plus(Duration.ofHours(1)));

        // other comes first in the list, so this also shows verify tries the next key after one
        // that fails.
        GrantClaims claims = Grants.verify(token, List.of(other, key), now).orElseThrow();
        assertEquals("my-script", claims.script());
        assertEquals(Fixtures.SERVER, claims.fingerprint());
        assertEquals("1.0.0", claims.version());
        assertEquals(now.plus(Duration.ofHours(1)).getEpochSecond(), claims.expiresAt().getEpochSecond());
        assertEquals(Grants.keyId(key), Grants.keyIdOf(token));

        assertTrue(Grants.verify(token, List.of(other), now).isEmpty(), "another key");
        assertTrue(Grants.verify(token, List.of(), now).isEmpty(), "a kid that names no key leaves none");
        // Two hours on is past the one-hour exp; verify needs now strictly before the expiry.
        assertTrue(Grants.verify(token, List.of(key), now.plus(Duration.ofHours(2))).isEmpty(), "expired");
        String[] parts = token.split("\\.");
        String otherClaims = Fixtures.grant(signer, "other-script", "1.0.0", now.plus(Duration.ofHours(1))).split("\\.")[1];
        // One grant's header and signature around another grant's claims: the signed text changes,
        // so the signature no longer verifies.
        assertTrue(Grants.verify(parts[0] + "." + otherClaims + "." + parts[2], List.of(key), now).isEmpty(), "tampered");
        assertTrue(Grants.verify("not a token", List.of(key), now).isEmpty());

        // The % signs aren't base64url, so decoding throws and keyIdOf answers null.
        assertNull(Grants.keyIdOf("%%%.x.y"));
        assertThrows(IllegalArgumentException.class, () -> Grants.publicKey("not base64!"));
    }
}
