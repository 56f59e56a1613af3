package dev.renbeto.loader.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

/**
 * The offline grant: a compact JWS, {@code header.payload.signature}, each part base64url without
 * padding, signed with Ed25519 over the ASCII text {@code header.payload}.
 *
 * <ul>
 *   <li>header: {@code {"alg": "EdDSA", "kid": <key id>}}, the key id as {@link #keyId} gives it;</li>
 *   <li>payload: the {@link GrantClaims} fields {@code type}, {@code licenseId}, {@code script},
 *       {@code fingerprint}, {@code keyHash} and {@code version} as strings, and the expiry as
 *       {@code exp}, in epoch seconds.</li>
 * </ul>
 *
 * <p>Only the signature and the expiry are checked here; {@link ScriptFetcher} checks the claims.</p>
 */
public final class Grants {

    private Grants() {}

    /** An Ed25519 key from its base64 X.509 SubjectPublicKeyInfo. */
    public static PublicKey publicKey(String spki) throws GeneralSecurityException {
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(spki)));
    }

    /**
     * sha256(encoded key), first 16 hex characters. Derived from the key alone, so the keys that
     * GET /v1/public-key lists can be matched to a signature's {@code kid}.
     */
    public static String keyId(PublicKey key) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getEncoded())).substring(0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e); // SHA-256 is mandated by the JCA spec
        }
    }

    /** The {@code kid} the token's header names, or null when it names none or can't be read. */
    public static String keyIdOf(String token) {
        try {
            return LicensingClient.text(json(token.split("\\.", -1)[0]), "kid");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The claims, when the signature verifies under one of the keys and the grant hasn't expired
     * at {@code now}; empty for anything else, a malformed token included.
     */
    public static Optional<GrantClaims> verify(String token, List<PublicKey> keys, Instant now) {
        try {
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) {
                return Optional.empty();
            }
            byte[] signed = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            for (PublicKey key : keys) {
                Signature ed25519 = Signature.getInstance("Ed25519");
                ed25519.initVerify(key);
                ed25519.update(signed);
                if (ed25519.verify(signature)) {
                    JsonObject claims = json(parts[1]);
                    GrantClaims grant = new GrantClaims(
                            LicensingClient.text(claims, "type"),
                            LicensingClient.text(claims, "licenseId"),
                            LicensingClient.text(claims, "script"),
                            LicensingClient.text(claims, "fingerprint"),
                            LicensingClient.text(claims, "keyHash"),
                            LicensingClient.text(claims, "version"),
                            Instant.ofEpochSecond(claims.get("exp").getAsLong()));
                    return now.isBefore(grant.expiresAt()) ? Optional.of(grant) : Optional.empty();
                }
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            // A token that can't be read is as untrusted as one with a bad signature.
        }
        return Optional.empty();
    }

    private static JsonObject json(String part) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }
}
