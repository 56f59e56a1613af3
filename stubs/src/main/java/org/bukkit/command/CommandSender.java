// Stand-in for the Bukkit API: only the members the plug-in calls.
package org.bukkit.command;

/** Who runs a command; here the console, whose messages are printed. */
public interface CommandSender {

    void sendMessage(String message);
}
