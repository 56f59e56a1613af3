// Stand-in for Skript's API: only the members the plug-in implements, and what the stand-in runs.
package ch.njol.skript.lang;

import ch.njol.util.Kleenean;

import org.bukkit.event.Event;

/** A statement that does something: set up by init from what its pattern matched, then executed. */
public abstract class Effect {

    public abstract boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed,
            SkriptParser.ParseResult parseResult);

    protected abstract void execute(Event event);

    public abstract String toString(Event event, boolean debug);

    /** Runs the effect; Skript calls it from outside the effect's package. */
    public final void run(Event event) {
        execute(event);
    }
}
