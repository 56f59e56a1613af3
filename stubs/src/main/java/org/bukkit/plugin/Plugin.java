// Stand-in for the Bukkit API: only the members the plug-in calls, and what the server runs.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    String getName();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
