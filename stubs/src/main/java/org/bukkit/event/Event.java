// Stand-in for the Bukkit API: only the members the plug-in calls.
package org.bukkit.event;

/** Something that happened on the server; Skript runs effects with one. */
public abstract class Event {}
