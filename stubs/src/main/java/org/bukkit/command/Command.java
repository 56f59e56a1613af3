// Stand-in for the Bukkit API: only the members the plug-in calls.
package org.bukkit.command;

/** A command as its executor and tab completer are handed it. */
public abstract class Command {}
