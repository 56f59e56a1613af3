package dev.renbeto.loader.core;

import java.time.Instant;

/** The claims signed into an offline grant. Everything is checked before anything is trusted. */
public record GrantClaims(
        String type,
        String licenseId,
        String script,
        String fingerprint,
        String keyHash,
        String version,
        Instant expiresAt) {}
