package dev.renbeto.loader.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a script payload: AES-256-GCM ({@code alg} {@code aes-256-gcm}) with a 128-bit tag;
 * {@code salt}, {@code iv}, {@code data} (the ciphertext) and {@code tag} are base64. The AES key is
 * PBKDF2WithHmacSHA256 over {@code <normalized key>:<server fingerprint>} with the payload's salt,
 * {@value #ITERATIONS} iterations, 256 bits, so a payload made for another key or another server
 * fails to decrypt.
 */
public final class PayloadCrypto {

    static final int ITERATIONS = 100_000;

    private PayloadCrypto() {}

    /** The UTF-8 source; every failure, bad base64 included, is a GeneralSecurityException. */
    public static String decrypt(EncryptedPayload payload, String normalizedKey, String fingerprint)
            throws GeneralSecurityException {
        if (!"aes-256-gcm".equals(payload.alg())) {
            throw new NoSuchAlgorithmException("Unsupported payload algorithm: " + payload.alg());
        }
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            byte[] data = base64.decode(payload.data());
            byte[] tag = base64.decode(payload.tag());
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, key(normalizedKey, fingerprint, base64.decode(payload.salt())),
                    new GCMParameterSpec(128, base64.decode(payload.iv())));
            // GCM expects the tag after the ciphertext.
            byte[] sealed = ByteBuffer.allocate(data.length + tag.length).put(data).put(tag).array();
            return new String(aes.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("The payload isn't valid base64.", e);
        }
    }

    static SecretKeySpec key(String normalizedKey, String fingerprint, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec((normalizedKey + ":" + fingerprint).toCharArray(), salt, ITERATIONS, 256);
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
    }
}
