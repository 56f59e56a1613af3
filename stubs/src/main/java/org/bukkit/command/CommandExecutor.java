// Stand-in for the Bukkit API: only the members the plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {

    /** False makes the server print the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
