// Stand-in for Skript's API: only what the plug-in uses.
package ch.njol.skript.lang;

public final class SkriptParser {

    private SkriptParser() {}

    /** What a pattern matched. */
    public static final class ParseResult {}
}
