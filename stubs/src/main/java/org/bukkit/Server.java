// Stand-in for a Minecraft (Bukkit/Paper) server: loads plug-ins, runs their tasks and console
// commands. Not a game server: there are no worlds, players or network.
package org.bukkit;

import ch.njol.skript.Skript;

import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server rooted in a folder whose {@code plugins} folder holds the plug-ins and their data
 * folders. Log lines and console replies go to one stream.
 */
public final class Server {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Path root;
    private final PrintStream out;
    private final Logger log;
    private final CommandSender console;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager;

    public Server(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.log = logger("");
        this.console = out::println;
        this.scheduler = new BukkitScheduler(log);
        this.pluginManager = new PluginManager(this);
        Bukkit.setServer(this);
    }

    /** A logger whose lines carry the time, the level and the prefix, as a server console shows them. */
    public Logger logger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (out) {
                    out.println("[" + TIME.format(LocalTime.now()) + " " + record.getLevel() + "]: "
                            + prefix + record.getMessage());
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(out);
                    }
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {}
        });
        return logger;
    }

    /** The server's own console logger. */
    public Logger getLogger() {
        return log;
    }

    public Path getPluginsFolder() {
        return root.resolve("plugins");
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Enables Skript, then each plug-in found in the class loaders by its plugin.yml. */
    public void start(List<ClassLoader> plugins) {
        log.info("Starting the server stand-in in " + root.toAbsolutePath());
        scheduler.runAndWait(() -> {
            pluginManager.enablePlugin(new Skript(), new PluginDescriptionFile(
                    Map.of("name", "Skript", "version", "stand-in", "main", Skript.class.getName())));
            pluginManager.loadPlugins(plugins);
        });
        log.info("Done. Type a command, !<effect> for Skript, <text><Tab> to complete, or stop.");
    }

    /**
     * Runs one console line on the main thread: a plug-in command, {@code !effect} for Skript, or
     * a line ending in a Tab character, whose completions are printed.
     */
    public void dispatch(String line) {
        scheduler.runAndWait(() -> {
            try {
                if (line.endsWith("\t")) {
                    complete(line.substring(0, line.length() - 1));
                } else if (line.startsWith("!")) {
                    Skript.getInstance().runEffect(line.substring(1).trim(), console);
                } else {
                    String[] words = line.trim().split("\\s+");
                    PluginCommand command = pluginManager.getCommand(words[0]);
                    if (command == null) {
                        console.sendMessage("Unknown command: " + words[0]);
                    } else {
                        command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
                    }
                }
            } catch (RuntimeException e) {
                log.log(Level.SEVERE, "An error occurred while running: " + line.trim(), e);
            }
        });
    }

    private void complete(String text) {
        String[] words = text.stripLeading().split(" ", -1);
        List<String> options;
        if (words.length == 1) {
            options = pluginManager.getCommandNames().stream().filter(n -> n.startsWith(words[0])).sorted().toList();
        } else {
            PluginCommand command = pluginManager.getCommand(words[0]);
            options = command == null ? List.of()
                    : command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        console.sendMessage(String.join("  ", options));
    }

    /** Disables every plug-in, last enabled first, and ends the scheduler. */
    public void stop() {
        log.info("Stopping the server");
        scheduler.runAndWait(pluginManager::disablePlugins);
        scheduler.shutdown();
    }
}
