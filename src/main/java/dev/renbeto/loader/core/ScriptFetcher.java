package dev.renbeto.loader.core;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Orchestrates a load: handshake against Renbeto, verify the grant's signature, decrypt the
 * payload, and if the service is unreachable, fall back to the local cache for as long as its
 * grant verifies. A revoked key or a wrong key fails closed; a dead service only fails closed
 * once the grant has expired.
 */
public final class ScriptFetcher {

    /**
     * Where the verifying keys come from. Offered the signature's key id, which may be null, and
     * told whether the service was just reached.
     */
    public interface PublicKeySource {
        List<PublicKey> forKeyId(String keyId, boolean online) throws IOException;
    }

    private final LicensingClient client;
    private final OfflineCache cache;
    private final PublicKeySource publicKey;
    private final String fingerprint;
    private final Clock clock;

    public ScriptFetcher(
            LicensingClient client, OfflineCache cache, PublicKeySource publicKey, String fingerprint, Clock clock) {
        this.client = client;
        this.cache = cache;
        this.publicKey = publicKey;
        this.fingerprint = fingerprint;
        this.clock = clock;
    }

    public String fingerprint() {
        return fingerprint;
    }

    /**
     * Loads a script. Blocking: run it off the server thread.
     *
     * @throws LoaderException with a stable {@link LoaderException#code()}
     */
    public LoadedScript fetch(String script, String rawKey, String pinnedVersion) throws LoaderException {
        // Normalizing first means the key is validated, sent and hashed in the same uppercase,
        // trimmed form, so its hash can match the grant's keyHash.
        String key = LicenseKeys.normalize(rawKey);

        // Checking the input before any request keeps malformed names and keys away from the
        // service and the cache's file names.
        if (!LicenseKeys.isValidScript(script)) {
            throw new LoaderException("invalid_script", "\"" + script + "\" isn't a Renbeto script name.");
        }
        if (!LicenseKeys.isValidKey(key)) {
            throw new LoaderException(
                    "invalid_key", "That doesn't look like a Renbeto license key (SKR-XXXX-XXXX-XXXX-XXXX).");
        }
        // A null version means none is pinned and is allowed.
        if (pinnedVersion != null && !LicenseKeys.isValidVersion(pinnedVersion)) {
            throw new LoaderException("invalid_version", "\"" + pinnedVersion + "\" isn't a valid version.");
        }

        Handshake handshake;
        try {
            handshake = client.handshake(key, script, fingerprint, pinnedVersion);
        } catch (LicensingException refused) {
            // The key is no longer entitled: a stale grant must not keep the script alive.
            forget(script);
            throw new LoaderException(refused.code(), refused.getMessage());
        } catch (IOException unreachable) {
            // Only an IOException falls back to the cache; refusals are handled above and never
            // do.
            return fromCache(script, key, pinnedVersion, unreachable);
        }

        // The grant is bound to the version the handshake returned, not the pinned one. online is
        // true because the service was just reached, so an unknown key id may trigger a refresh.
        GrantClaims grant = verifiedGrant(handshake.offlineGrant(), script, key, handshake.release().version(), true)
                .orElseThrow(() -> new LoaderException(
                        "bad_grant", "Renbeto's response didn't carry a valid signature. Check api-url in the config."));

        // Decrypting before saving means a payload that fails with bad_payload is never cached.
        String source = decrypt(handshake.payload(), key);

        // Keep the pair fresh for the next outage. A read-only cache directory only means the
        // next outage fails, not this load, which already succeeded.
        try {
            cache.save(script, handshake);
        } catch (IOException ignored) {
            // cache is best-effort; the live response is already in hand
        }

        // The live path reports the service's latestVersion; the offline path reports the cached
        // release's own version instead.
        return new LoadedScript(script, handshake.release(), handshake.latestVersion(), source, false, grant.expiresAt());
    }

    /** Runs a heartbeat, renews the cached grant while active and drops the cache once not. */
    public Heartbeat heartbeat(String script, String rawKey, String version) throws IOException {
        String key = LicenseKeys.normalize(rawKey);
        Heartbeat beat;
        try {
            beat = client.heartbeat(key, script, fingerprint, version);
        } catch (LicensingException refused) {
            // A refusal returns before the cache handling below, as a Heartbeat whose status is
            // the refusal code and whose message is its text.
            return new Heartbeat(refused.code(), refused.getMessage(), null, null);
        }
        // The cache is renewed only when the grant verifies for the version being heartbeated. An
        // active beat without such a grant leaves the cache untouched.
        if (beat.active() && beat.offlineGrant() != null
                && verifiedGrant(beat.offlineGrant(), script, key, version, true).isPresent()) {
            try {
                cache.renewGrant(script, beat.offlineGrant());
            } catch (IOException ignored) {
                // losing the renewal only shortens the grace window, never grants more of it
            }
        } else if (!beat.active()) {
            forget(script);
        }
        return beat;
    }

    /**
     * Until when a cached copy may run with the licensing server unreachable; empty when there
     * is nothing cached or its grant no longer verifies.
     */
    public Optional<Instant> graceUntil(String script, String rawKey, String version) {
        // online is false because no request was made here, so an unknown key id alone doesn't
        // refresh the keys.
        return cache.load(script)
                .flatMap(entry ->
                        verifiedGrant(entry.offlineGrant(), script, LicenseKeys.normalize(rawKey), version, false))
                .map(GrantClaims::expiresAt);
    }

    /** Best-effort cache removal, for callers that already know no grant is coming. */
    public void forget(String script) {
        try {
            cache.delete(script);
        } catch (IOException ignored) {
            // a stale entry dies at its own grant expiry
        }
    }

    private LoadedScript fromCache(String script, String key, String pinnedVersion, IOException cause) throws LoaderException {
        // A cached copy of a different version than the pinned one is treated as no copy at all.
        OfflineCache.Entry entry = cache.load(script)
                .filter(e -> pinnedVersion == null || pinnedVersion.equals(e.release().version()))
                .orElseThrow(() -> new LoaderException(
                        "unreachable", "Couldn't reach Renbeto (" + cause.getMessage()
                                + ") and there's no offline copy to use."));

        // online is false because the service just failed to answer.
        GrantClaims grant = verifiedGrant(
                        entry.offlineGrant(), script, key, entry.release().version(), false)
                .orElseThrow(() -> new LoaderException(
                        "unreachable", "Couldn't reach Renbeto (" + cause.getMessage()
                                + ") and the offline copy has expired."));

        // A copy that won't decrypt fails as bad_payload, not as unreachable.
        String source = decrypt(entry.payload(), key);
        return new LoadedScript(
                script, entry.release(), entry.release().version(), source, true, grant.expiresAt());
    }

    /**
     * A grant counts only if its Ed25519 signature verifies under a known public key AND its
     * claims bind it to this exact script, version, key and server install. Every key carrying
     * the signature's {@code kid} gets a turn; {@code online} says whether the service was just
     * reached.
     */
    private Optional<GrantClaims> verifiedGrant(String token, String script, String key, String version, boolean online) {
        List<PublicKey> keys;
        try {
            keys = publicKey.forKeyId(Grants.keyIdOf(token), online);
        } catch (IOException unreachable) {
            // No keys to check against: the grant can't be trusted.
            return Optional.empty();
        }
        // Every claim must match: type "offline", the script, this install's fingerprint, the
        // normalized key's hash and the version. With Objects.equals, a null version matches only
        // a grant whose version is also null.
        return Grants.verify(token, keys, clock.instant())
                .filter(c -> "offline".equals(c.type()))
                .filter(c -> script.equals(c.script()))
                .filter(c -> fingerprint.equals(c.fingerprint()))
                .filter(c -> LicenseKeys.hash(key).equals(c.keyHash()))
                .filter(c -> Objects.equals(version, c.version()));
    }

    private String decrypt(EncryptedPayload payload, String key) throws LoaderException {
        try {
            return PayloadCrypto.decrypt(payload, key, fingerprint);
        } catch (GeneralSecurityException e) {
            // Every decryption failure gives this same message, and the underlying exception is
            // not attached.
            throw new LoaderException("bad_payload", "The script couldn't be decrypted for this server.");
        }
    }
}
