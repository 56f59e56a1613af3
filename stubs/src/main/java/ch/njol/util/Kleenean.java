// Stand-in for Skript's API: only what the plug-in uses.
package ch.njol.util;

/** Three-valued truth, as Skript hands it to an effect's init. */
public enum Kleenean {
    FALSE, UNKNOWN, TRUE
}
