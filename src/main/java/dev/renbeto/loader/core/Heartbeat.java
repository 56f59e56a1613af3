/*
 * Heartbeat reply fields; active() holds only for the exact status "active".
 */
package dev.renbeto.loader.core;

public record Heartbeat(String status, String message, String latestVersion, String offlineGrant) {

    public boolean active() {
        return "active".equals(status);
    }
}
