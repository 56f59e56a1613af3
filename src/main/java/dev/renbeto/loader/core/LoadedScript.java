package dev.renbeto.loader.core;

import java.time.Instant;

/**
 * A loaded script. When {@code offline} is true the source came out of the local cache because
 * the service was unreachable. {@code graceUntil} is the offline grant's expiry.
 */
public record LoadedScript(
        String script,
        Release release,
        String latestVersion,
        String source,
        boolean offline,
        Instant graceUntil) {

    /**
     * The generated record toString would print every component, source among them.
     */
    @Override
    public String toString() {
        // Deliberately shallow: source is the script itself, a line of it in a log is a leak.
        return "LoadedScript[" + script + " v" + release.version() + (offline ? ", offline" : "") + "]";
    }
}
