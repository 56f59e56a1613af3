package dev.renbeto.loader.core;

/** Everything a handshake returned; the grant is not yet verified and the payload not yet decrypted. */
public record Handshake(
        String sessionToken,
        String offlineGrant,
        Release release,
        String latestVersion,
        EncryptedPayload payload) {}
