/*
 * Sends the loader API's requests and turns the replies into records. handshake and heartbeat post
 * the same body from loaderBody, and publicKeys issues a GET. All three go through send, which
 * returns the parsed body only on status 200. A refusal carrying an error code becomes
 * LicensingException, and every other failure becomes an IOException. handshake requires each
 * field it reads, while heartbeat reads them leniently as null.
 */
package dev.renbeto.loader.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking HTTP calls to Renbeto's loader API.
 *
 * <p>Redirects are not followed.
 */
public final class LicensingClient {

    private final URI base;
    private final String userAgent;
    private final HttpClient http;

    public LicensingClient(URI base, String userAgent) {
        String url = base.toString();
        this.base = URI.create(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        this.userAgent = userAgent;
        // Redirects are never followed, so a 3xx answer reaches send as a plain non-200 status and
        // ends as an IOException.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public URI base() {
        return base;
    }

    public Handshake handshake(String key, String script, String fingerprint, String version)
            throws IOException, LicensingException {
        JsonObject json = send("POST", "/v1/loader/handshake", loaderBody(key, script, fingerprint, version));
        try {
            // A missing field, a wrong JSON type, or an absent payload or release object throws at
            // runtime here; as an IOException it sends ScriptFetcher.fetch to the offline cache.
            JsonObject payload = json.getAsJsonObject("payload");
            return new Handshake(
                    json.get("sessionToken").getAsString(),
                    json.get("offlineGrant").getAsString(),
                    release(json.getAsJsonObject("release")),
                    json.get("latestVersion").getAsString(),
                    new EncryptedPayload(
                            payload.get("alg").getAsString(),
                            payload.get("salt").getAsString(),
                            payload.get("iv").getAsString(),
                            payload.get("data").getAsString(),
                            payload.get("tag").getAsString()));
        } catch (RuntimeException e) {
            // A 200 missing what a handshake returns is reported the way an unreachable
            // service is reported.
            throw new IOException("The licensing service sent an unexpected handshake response.", e);
        }
    }

    public Heartbeat heartbeat(String key, String script, String fingerprint, String version)
            throws IOException, LicensingException {
        JsonObject json = send("POST", "/v1/loader/heartbeat", loaderBody(key, script, fingerprint, version));
        // Fields go through text, so a missing one becomes null instead of an error; an empty or
        // non-object body yields all nulls, and active() is then false.
        return new Heartbeat(
                text(json, "status"), text(json, "message"), text(json, "latestVersion"), text(json, "offlineGrant"));
    }

    /** Every key published in GET /v1/public-key, in the order the service lists them. */
    public List<String> publicKeys() throws IOException {
        try {
            JsonObject json = send("GET", "/v1/public-key", null);
            List<String> keys = new ArrayList<>();
            // Entries that are not objects or lack spki are skipped, and a missing or non-array
            // keys field leaves the list empty.
            if (json.has("keys") && json.get("keys").isJsonArray()) {
                for (JsonElement entry : json.getAsJsonArray("keys")) {
                    if (entry.isJsonObject() && entry.getAsJsonObject().has("spki")) {
                        keys.add(text(entry.getAsJsonObject(), "spki"));
                    }
                }
            }
            String current = text(json, "spki");
            // The single spki field counts only when the array gave nothing; when both exist, only
            // the array is used.
            if (keys.isEmpty() && current != null) {
                keys.add(current); // no keys array: fall back to the single spki field
            }
            if (keys.isEmpty()) {
                throw new IOException("The licensing service didn't send a public key.");
            }
            return keys;
        } catch (LicensingException e) {
            throw new IOException(e.getMessage(), e); // a refusal here is treated as unreachable
        }
    }

    /**
     * Shared by handshake and heartbeat; a null version is left out of the body entirely rather
     * than sent as a field.
     */
    private static JsonObject loaderBody(String key, String script, String fingerprint, String version) {
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        body.addProperty("script", script);
        body.addProperty("fingerprint", fingerprint);
        if (version != null) {
            body.addProperty("version", version);
        }
        return body;
    }

    /**
     * Sends a request and returns the parsed 200 body. Turns a refusal into a typed
     * {@link LicensingException}; everything else (timeouts, 5xx, broken answers) becomes the
     * IOException that means "couldn't reach Renbeto".
     */
    private JsonObject send(String method, String path, JsonObject body) throws IOException, LicensingException {
        // A response not received within 15 seconds fails with an IOException.
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", userAgent)
                .header("Accept", "application/json");
        if (body == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
        }

        HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag the exception cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while contacting Renbeto.", e);
        }

        JsonObject json;
        try {
            // A body that isn't a JSON object, such as an HTML error page or an array, becomes an
            // empty object, so the status alone decides below.
            JsonElement parsed = JsonParser.parseString(response.body());
            json = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            json = new JsonObject();
        }

        int status = response.statusCode();
        if (status == 200) {
            return json;
        }
        // Rate limits, server errors and any answer without an error field count as unreachable: a
        // 503, or a 404 with no error, gives "Renbeto answered 404."
        if (status == 429 || status >= 500 || !json.has("error")) {
            throw new IOException(
                    "Renbeto answered " + status + (json.has("message") ? ": " + text(json, "message") : "."));
        }
        // Only a status such as 403 whose body names an error reaches here; error and message
        // become the exception's code and text, and message may be null.
        throw new LicensingException(text(json, "error"), text(json, "message"));
    }

    /**
     * version may come out null through text, while each list defaults to empty; a null release
     * object throws, which handshake's catch absorbs.
     */
    private static Release release(JsonObject json) {
        return new Release(
                text(json, "version"),
                strings(json, "skriptVersions"),
                strings(json, "mcVersions"),
                strings(json, "addons"));
    }

    private static List<String> strings(JsonObject json, String name) {
        List<String> out = new ArrayList<>();
        // A missing or non-array field reads as an empty list; an object or array element makes
        // getAsString throw.
        JsonArray array = json.has(name) && json.get(name).isJsonArray() ? json.getAsJsonArray(name) : new JsonArray();
        for (JsonElement element : array) {
            out.add(element.getAsString());
        }
        return List.copyOf(out);
    }

    /** The field as a string, or null when it is missing or JSON null. */
    static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }
}
