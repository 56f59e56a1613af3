package dev.renbeto.loader.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * This server's ID, the fingerprint that grants and payloads are bound to. It is made once and
 * saved, so the same data folder gives the same ID on every start.
 */
public final class ServerIdentity {

    private ServerIdentity() {}

    public static String loadOrCreate(Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            String saved = Files.readString(file, StandardCharsets.UTF_8).trim();
            if (!saved.isEmpty()) {
                return saved;
            }
        }
        // 16 random bytes as 32 hex characters; status and the start log show the first 8.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String id = HexFormat.of().formatHex(random);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, id + System.lineSeparator(), StandardCharsets.UTF_8);
        return id;
    }
}
