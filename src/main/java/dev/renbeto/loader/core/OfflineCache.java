/*
 * Keeps one JSON file per script under dir, holding its encrypted payload, offline grant and
 * release details. save writes a fresh entry from a handshake, renewGrant rewrites only the grant
 * of an entry already on disk, load reads an entry back and delete removes the file. Every path
 * goes through file, which rejects any name that isn't a valid script slug. Writes go to a
 * temporary file first and then replace the target by a move.
 */
package dev.renbeto.loader.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;

/**
 * One cache file per script, holding the encrypted payload and its offline grant. The cached
 * copy is used only while that grant verifies.
 */
public final class OfflineCache {

    /** What the cache holds: the encrypted payload and the grant that vouches for it. */
    public record Entry(String script, EncryptedPayload payload, String offlineGrant, Release release) {}

    private final Path dir;

    public OfflineCache(Path dir) {
        this.dir = dir;
    }

    public void save(String script, Handshake handshake) throws IOException {
        // Stores the payload, grant and release as the handshake delivered them, replacing any
        // earlier entry.
        write(new Entry(script, handshake.payload(), handshake.offlineGrant(), handshake.release()));
    }

    public void renewGrant(String script, String offlineGrant) throws IOException {
        // When nothing is cached, or the cached file can't be read, the new grant is dropped, so a
        // grant with no payload is never stored.
        Optional<Entry> entry = load(script);
        if (entry.isPresent()) {
            write(new Entry(script, entry.get().payload(), offlineGrant, entry.get().release()));
        }
    }

    public Optional<Entry> load(String script) {
        // file runs before the try, so an invalid script name throws IllegalArgumentException
        // rather than returning empty.
        Path file = file(script);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject payload = json.getAsJsonObject("payload");
            JsonObject release = json.getAsJsonObject("release");
            return Optional.of(new Entry(
                    json.get("script").getAsString(),
                    new EncryptedPayload(
                            payload.get("alg").getAsString(),
                            payload.get("salt").getAsString(),
                            payload.get("iv").getAsString(),
                            payload.get("data").getAsString(),
                            payload.get("tag").getAsString()),
                    json.get("offlineGrant").getAsString(),
                    new Release(
                            release.get("version").getAsString(),
                            list(release, "skriptVersions"),
                            list(release, "mcVersions"),
                            list(release, "addons"))));
        } catch (IOException | RuntimeException e) {
            // A corrupt cache only means an unreachable server can't be survived for this one
            // script; that isn't worth interrupting the loads that would succeed.
            return Optional.empty();
        }
    }

    public void delete(String script) throws IOException {
        // Deleting an absent file is not an error.
        Files.deleteIfExists(file(script));
    }

    private void write(Entry entry) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("alg", entry.payload().alg());
        payload.addProperty("salt", entry.payload().salt());
        payload.addProperty("iv", entry.payload().iv());
        payload.addProperty("data", entry.payload().data());
        payload.addProperty("tag", entry.payload().tag());

        JsonObject release = new JsonObject();
        release.addProperty("version", entry.release().version());
        release.add("skriptVersions", array(entry.release().skriptVersions()));
        release.add("mcVersions", array(entry.release().mcVersions()));
        release.add("addons", array(entry.release().addons()));

        JsonObject json = new JsonObject();
        json.addProperty("script", entry.script());
        json.add("payload", payload);
        json.addProperty("offlineGrant", entry.offlineGrant());
        json.add("release", release);

        // The temp file sits beside the target, so the move stays within one directory.
        Files.createDirectories(dir);
        Path target = file(entry.script());
        Path temp = dir.resolve(entry.script() + ".json.tmp");
        Files.writeString(temp, json.toString(), StandardCharsets.UTF_8);
        try {
            // An atomic replace means a concurrent load sees either the old file or the new one,
            // never a half-written file.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Filesystems without atomic moves still get the replace, but without that guarantee.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Path file(String script) {
        // The slug pattern allows only lowercase letters, digits and single inner hyphens, so a
        // name can never carry a path separator or dot.
        if (!LicenseKeys.isValidScript(script)) {
            throw new IllegalArgumentException("Bad script name: " + script);
        }
        return dir.resolve(script + ".json");
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static List<String> list(JsonObject json, String name) {
        // A missing field reads as empty; a present field that isn't an array of strings throws,
        // which load's catch turns into an empty result.
        return json.has(name)
                ? json.getAsJsonArray(name).asList().stream().map(e -> e.getAsString()).toList()
                : List.of();
    }
}
