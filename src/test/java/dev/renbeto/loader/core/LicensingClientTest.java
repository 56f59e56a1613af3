/*
 * Tells refusals from outages: only a status outside the outage cases that carries an error field
 * becomes a LicensingException with that code and message, while 429, 503, a 404 without JSON, a
 * bare redirect and a 200 missing a field all become IOExceptions, the form an unreachable service
 * takes.
 */
package dev.renbeto.loader.core;

import static dev.renbeto.loader.core.Fixtures.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class LicensingClientTest {

    private static final String HANDSHAKE = "/v1/loader/handshake";
    private static final String REFUSAL = "{\"error\":\"revoked\",\"message\":\"The key was revoked.\"}";

    @Test
    void onlyAnErrorFieldOutsideOutagesIsARefusal() throws Exception {
        try (Fixtures.Service service = new Fixtures.Service()) {
            LicensingClient client = new LicensingClient(service.uri(), "test");

            service.answer(HANDSHAKE, 403, REFUSAL);
            LicensingException refused = assertThrows(LicensingException.class,
                    () -> client.handshake(KEY, "my-script", "fp", null));
            assertEquals("revoked", refused.code());
            assertEquals("The key was revoked.", refused.getMessage());
            // The first recorded request is that handshake's body; with a null version the JSON
            // has no version key at all.
            assertTrue(service.requests.get(0).contains("\"script\":\"my-script\"")
                    && !service.requests.get(0).contains("version"), "no pinned version, no version field");

            // Rate limits, 5xx, answers without an error field and redirects are outages.
            for (int status : new int[] {429, 503}) {
                // REFUSAL still carries an error field, so the status alone makes these outages.
                service.answer(HANDSHAKE, status, REFUSAL);
                assertThrows(IOException.class, () -> client.handshake(KEY, "my-script", "fp", null));
            }
            service.answer(HANDSHAKE, 404, "<html>Not found</html>");
            assertThrows(IOException.class, () -> client.handshake(KEY, "my-script", "fp", null));
            // A 302 with no body counts as an outage too.
            service.answer(HANDSHAKE, 302, "");
            assertThrows(IOException.class, () -> client.handshake(KEY, "my-script", "fp", null));

            // A 200 missing a handshake field is reported like an outage too.
            service.answer(HANDSHAKE, 200, "{\"sessionToken\":\"s\"}");
            // Here a version is pinned, unlike the calls above; the missing fields still make it
            // an IOException.
            assertThrows(IOException.class, () -> client.handshake(KEY, "my-script", "fp", "1.0.0"));

            // A heartbeat answered with an empty 200 has no status and isn't active.
            service.answer("/v1/loader/heartbeat", 200, "");
            // An empty body leaves no status, and a heartbeat without a status reads as not
            // active.
            Heartbeat beat = client.heartbeat(KEY, "my-script", "fp", "1.0.0");
            assertEquals(null, beat.status());
            assertFalse(beat.active());
        }
    }
}
