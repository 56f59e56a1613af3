// Stand-in for the Bukkit API (a Minecraft server's plug-in API): only the members the plug-in calls.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, reached statically. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {}

    static void setServer(Server running) {
        server = running;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }
}
