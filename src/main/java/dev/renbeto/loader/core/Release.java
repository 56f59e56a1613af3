package dev.renbeto.loader.core;

import java.util.List;

/** What the handshake says about the release: what it needs, not what it contains. */
public record Release(
        String version,
        List<String> skriptVersions,
        List<String> mcVersions,
        List<String> addons) {}
