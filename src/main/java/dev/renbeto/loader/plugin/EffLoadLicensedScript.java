/*
 * Implements a Skript effect that reads a script id, an optional version and a licence key each
 * time it runs and passes them to the plugin's LicensedScripts.load, which fetches on an async
 * thread. Skript calls init once at parse time to keep the three expressions, and then calls
 * execute on each run.
 */
package dev.renbeto.loader.plugin;

import ch.njol.skript.lang.Effect;
import ch.njol.skript.lang.Expression;
import ch.njol.skript.lang.SkriptParser;
import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

/**
 * {@code load licensed skript <script> [version <v>] with key <key>}
 *
 * <p>Hands the named licensed script to the loader plugin, which fetches it asynchronously and
 * loads it into Skript.</p>
 */
public final class EffLoadLicensedScript extends Effect {

    /** Pattern registered with Skript.registerEffect. */
    static final String PATTERN =
            "load licensed skript %string% [version %-string%] with key %string%";

    private Expression<String> script;
    private Expression<String> version;
    private Expression<String> key;

    @SuppressWarnings("unchecked")
    @Override
    public boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
            SkriptParser.ParseResult parseResult) {
        script = (Expression<String>) exprs[0];
        // exprs[1] can be null when the optional version part was not written, so execute and
        // toString both check for that.
        version = (Expression<String>) exprs[1];
        key = (Expression<String>) exprs[2];
        return true;
    }

    @Override
    protected void execute(Event event) {
        String scriptId = script.getSingle(event);
        String licenseKey = key.getSingle(event);
        // If either value is null at run time, the effect does nothing and reports nothing.
        if (scriptId == null || licenseKey == null) {
            return;
        }
        RenbetoLoaderPlugin plugin = RenbetoLoaderPlugin.instance();
        // instance is null before onEnable publishes it and after onDisable clears it, so the
        // effect does nothing at those times.
        if (plugin != null) {
            plugin.scripts().load(scriptId, licenseKey,
                    version == null ? null : version.getSingle(event), null);
        }
    }

    @Override
    public String toString(Event event, boolean debug) {
        // The key expression is never printed, which keeps the licence key out of debug output.
        return "load licensed skript " + script.toString(event, debug)
                + (version == null ? "" : " version " + version.toString(event, debug))
                + " with key <hidden>";
    }
}
