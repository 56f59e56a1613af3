// Stand-in for Skript's API: only the members the plug-in calls.
package ch.njol.skript.lang;

import org.bukkit.event.Event;

public interface Expression<T> {

    T getSingle(Event event);

    String toString(Event event, boolean debug);
}
