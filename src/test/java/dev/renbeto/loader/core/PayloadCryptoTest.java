/*
 * Round-trips a payload with a non-ASCII character through Fixtures.encrypt and
 * PayloadCrypto.decrypt, then shows that another key, another fingerprint, bad base64 or another
 * alg each ends in a GeneralSecurityException.
 */
package dev.renbeto.loader.core;

import static dev.renbeto.loader.core.Fixtures.KEY;
import static dev.renbeto.loader.core.Fixtures.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class PayloadCryptoTest {

    @Test
    void decryptsOnlyForItsKeyAndServer() throws Exception {
        EncryptedPayload payload = Fixtures.encrypt("on load:\n\tbroadcast \"ü\"", KEY, SERVER);
        assertEquals("on load:\n\tbroadcast \"ü\"", PayloadCrypto.decrypt(payload, KEY, SERVER));

        // This key differs from KEY in its last character only, yet the derived AES key differs,
        // so the tag check fails.
        assertThrows(GeneralSecurityException.class, () -> PayloadCrypto.decrypt(payload, "SKR-2345-6789-ABCD-EFGJ", SERVER));
        assertThrows(GeneralSecurityException.class, () -> PayloadCrypto.decrypt(payload, KEY, "another-server"));
        // decrypt wraps the base64 IllegalArgumentException, so bad base64 arrives as a
        // GeneralSecurityException too.
        assertThrows(GeneralSecurityException.class, () -> PayloadCrypto.decrypt(
                new EncryptedPayload(payload.alg(), payload.salt(), payload.iv(), "not base64!", payload.tag()), KEY, SERVER));
        assertThrows(GeneralSecurityException.class, () -> PayloadCrypto.decrypt(
                new EncryptedPayload("aes-128-cbc", payload.salt(), payload.iv(), payload.data(), payload.tag()), KEY, SERVER));
    }
}
