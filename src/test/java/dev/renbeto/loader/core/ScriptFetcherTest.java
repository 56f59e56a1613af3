package dev.renbeto.loader.core;

import static dev.renbeto.loader.core.Fixtures.KEY;
import static dev.renbeto.loader.core.Fixtures.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives ScriptFetcher.fetch against the loopback service with an offline cache, a key store
 * pinned to the signer and SERVER as the fingerprint. It covers input refused before any request,
 * a live load that fills the cache, offline loads served from the cache until the grant's exp, a
 * refusal that deletes the cached copy, and grants or payloads that fail their checks being
 * neither returned nor cached.
 */
class ScriptFetcherTest {

    private static final String HANDSHAKE = "/v1/loader/handshake";
    /**
     * Three days out, so it lies after the default clock and before the four-day offset used to
     * expire the grant.
     */
    private static final Instant EXPIRES = Instant.now().plus(Duration.ofDays(3));

    @TempDir
    Path dir;
    private Fixtures.Service service;
    private KeyPair signer;

    @BeforeEach
    void setUp() throws Exception {
        service = new Fixtures.Service();
        signer = Fixtures.keyPair();
        // Each test starts with a valid handshake for my-script v1.0.0, latest 1.1.0, signed by
        // the pinned key.
        service.answer(HANDSHAKE, 200, Fixtures.handshake(signer, "my-script", "1.0.0", "1.1.0", EXPIRES));
    }

    @AfterEach
    void tearDown() {
        service.close();
    }

    /**
     * Each fetcher shares the cache folder and public-key file under dir, so later fetchers see
     * what earlier ones saved; only the clock differs between them.
     */
    private ScriptFetcher fetcher(Clock clock) {
        LicensingClient client = new LicensingClient(service.uri(), "test");
        return new ScriptFetcher(client, new OfflineCache(dir.resolve("cache")),
                new PublicKeys(Fixtures.spki(signer), dir.resolve("public-key.txt"), client), SERVER, clock);
    }

    private String code(ScriptFetcher fetcher, String script, String key, String version) {
        // The LoaderException code is what these tests compare.
        return assertThrows(LoaderException.class, () -> fetcher.fetch(script, key, version)).code();
    }

    @Test
    void badInputSendsNothing() {
        ScriptFetcher fetcher = fetcher(Clock.systemUTC());
        assertEquals("invalid_script", code(fetcher, "My Script", KEY, null));
        // Too short for a key; the assertion below shows none of these three reached the service.
        assertEquals("invalid_key", code(fetcher, "my-script", "SKR-1111", null));
        assertEquals("invalid_version", code(fetcher, "my-script", KEY, "../1"));
        assertTrue(service.requests.isEmpty());
    }

    @Test
    void theOfflineCopyServesWhileItsGrantVerifies() throws Exception {
        // A lowercase key still loads a payload encrypted under KEY, so fetch normalizes the key
        // before using it.
        LoadedScript live = fetcher(Clock.systemUTC()).fetch("my-script", KEY.toLowerCase(), null);
        assertFalse(live.offline());
        assertEquals("1.1.0", live.latestVersion());
        assertTrue(live.source().contains("broadcast"));

        // 503 is an outage, so the next fetch serves the copy the live load saved, good until the
        // grant's exp.
        service.answer(HANDSHAKE, 503, "");
        LoadedScript offline = fetcher(Clock.systemUTC()).fetch("my-script", KEY, null);
        assertTrue(offline.offline());
        assertEquals(live.source(), offline.source());
        assertEquals(EXPIRES.getEpochSecond(), offline.graceUntil().getEpochSecond());

        // A pinned version other than the cached one can't be served offline, so the outage is
        // reported as unreachable.
        assertEquals("unreachable", code(fetcher(Clock.systemUTC()), "my-script", KEY, "2.0.0"));
        assertEquals("1.0.0", fetcher(Clock.systemUTC()).fetch("my-script", KEY, "1.0.0").release().version());
        // Four days on is past the three-day exp, so the cached grant is refused and the message
        // names the expiry.
        LoaderException expired = assertThrows(LoaderException.class,
                () -> fetcher(Clock.offset(Clock.systemUTC(), Duration.ofDays(4))).fetch("my-script", KEY, null));
        assertTrue(expired.getMessage().contains("expired"), expired.getMessage());
    }

    @Test
    void aRefusalDeletesTheCachedCopy() throws Exception {
        fetcher(Clock.systemUTC()).fetch("my-script", KEY, null);
        assertTrue(Files.exists(dir.resolve("cache/my-script.json")));

        // A refusal, unlike an outage, removes the cached copy.
        service.answer(HANDSHAKE, 403, "{\"error\":\"revoked\",\"message\":\"The key was revoked.\"}");
        assertEquals("revoked", code(fetcher(Clock.systemUTC()), "my-script", KEY, null));
        assertFalse(Files.exists(dir.resolve("cache/my-script.json")));
    }

    @Test
    void anUnverifiedGrantOrAForeignPayloadIsNeitherLoadedNorCached() throws Exception {
        // Signed by a fresh key that isn't pinned, so no key verifies it.
        service.answer(HANDSHAKE, 200, Fixtures.handshake(Fixtures.keyPair(), "my-script", "1.0.0", "1.0.0", EXPIRES));
        assertEquals("bad_grant", code(fetcher(Clock.systemUTC()), "my-script", KEY, null));

        // Signed for another script: the signature verifies, the claims don't.
        service.answer(HANDSHAKE, 200, Fixtures.handshake(signer, "other-script", "1.0.0", "1.0.0", EXPIRES));
        assertEquals("bad_grant", code(fetcher(Clock.systemUTC()), "my-script", KEY, null));

        String handshake = Fixtures.handshake(signer, "my-script", "1.0.0", "1.0.0", EXPIRES);
        String foreign = new Gson().toJson(Fixtures.encrypt("x", KEY, "another-server"));
        // Swaps only the payload object, which works because it is flat JSON with no nested
        // braces; the grant stays valid, so the failure is the payload's.
        service.answer(HANDSHAKE, 200, handshake.replaceFirst("\"payload\":\\{[^}]*}", "\"payload\":" + foreign));
        assertEquals("bad_payload", code(fetcher(Clock.systemUTC()), "my-script", KEY, null));
        assertFalse(Files.exists(dir.resolve("cache/my-script.json")));
    }
}
