package dev.renbeto.loader.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the Ed25519 keys to verify against come from.
 *
 * <ol>
 *   <li>{@code publicKey} pinned in the config: used alone, nothing is fetched, ever.</li>
 *   <li>A saved copy of the service's keys, refreshed from the service when it has none or
 *       when a signature names a key id it doesn't know.</li>
 * </ol>
 *
 * <p>A signature is only ever checked against the keys with the same {@code kid}.</p>
 */
public final class PublicKeys implements ScriptFetcher.PublicKeySource {

    /** Minimum gap between two refreshes triggered by an unknown key id. */
    static final Duration REFRESH_AT_MOST_EVERY = Duration.ofMinutes(5);

    private final List<PublicKey> pinned; // empty = no pin configured
    private final Path savedCopy;
    private final LicensingClient client;
    private final Clock clock;

    private List<PublicKey> known; // null until loaded from disk
    /**
     * EPOCH lets the first refresh for an unknown key id go ahead at once.
     */
    private Instant lastFetch = Instant.EPOCH;

    public PublicKeys(String configured, Path savedCopy, LicensingClient client) {
        this(configured, savedCopy, client, Clock.systemUTC());
    }

    PublicKeys(String configured, Path savedCopy, LicensingClient client, Clock clock) {
        this.savedCopy = savedCopy;
        this.client = client;
        this.clock = clock;
        // Splits on commas and whitespace, so "a, b" gives two keys. An empty config gives one
        // empty string, which parse skips, leaving no pin.
        String s = configured == null ? "" : configured;
        try {
            // An invalid pinned key fails construction instead of falling back to the service's
            // keys.
            this.pinned = parse(List.of(s.split("[,\\s]+")));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized List<PublicKey> forKeyId(String keyId, boolean online) throws IOException {
        if (!pinned.isEmpty()) {
            return matching(pinned, keyId); // the pin decides; nothing is fetched, ever
        }
        if (known == null) {
            // The saved copy is read from disk once per instance; after that only fetch changes
            // known.
            known = Files.isRegularFile(savedCopy)
                    ? parse(Files.readAllLines(savedCopy, StandardCharsets.UTF_8))
                    : List.of();
        }

        boolean unknownId = keyId != null && matching(known, keyId).isEmpty();
        // A refresh needs the service to have just been reached and five minutes since the last
        // attempt. This caps how often signatures naming unknown ids can cause requests.
        boolean mayRefresh = online && lastFetch.plus(REFRESH_AT_MOST_EVERY).isBefore(clock.instant());
        // With no keys at all, a fetch is tried even offline and regardless of the interval. If it
        // throws, known stays empty and the next call tries again.
        if (known.isEmpty() || (unknownId && mayRefresh)) {
            fetch();
        }
        return matching(known, keyId);
    }

    /**
     * Pulls the keys from the service and saves them. Throws when the service is unreachable
     * or sends no key.
     */
    private void fetch() throws IOException {
        lastFetch = clock.instant(); // counted even when the fetch fails
        // An unreachable service throws here before known or the saved copy changes.
        List<String> fetched = client.publicKeys();
        List<PublicKey> keys = parse(fetched);
        if (keys.isEmpty()) {
            throw new IOException("The licensing service didn't send a public key.");
        }
        known = keys;
        // toAbsolutePath gives a bare file name a parent directory to create.
        Files.createDirectories(savedCopy.toAbsolutePath().getParent());
        // Saves the strings as fetched, one per line, in the form parse reads back from the saved
        // copy.
        Files.writeString(savedCopy, String.join(System.lineSeparator(), fetched) + System.lineSeparator(),
                StandardCharsets.UTF_8);
    }

    private static List<PublicKey> matching(List<PublicKey> keys, String keyId) {
        if (keyId == null) {
            return keys; // no id on the signature: try them all
        }
        return keys.stream().filter(k -> Grants.keyId(k).equals(keyId)).toList();
    }

    private static List<PublicKey> parse(List<String> spkis) throws IOException {
        List<PublicKey> keys = new ArrayList<>();
        for (String spki : spkis) {
            // Blank entries, from an empty config or a blank line in the saved copy, are skipped.
            if (spki.isBlank()) {
                continue;
            }
            try {
                keys.add(Grants.publicKey(spki.trim()));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // One bad key rejects the whole list rather than being silently dropped.
                throw new IOException("Renbeto's public key isn't valid: " + e.getMessage(), e);
            }
        }
        return List.copyOf(keys);
    }
}
