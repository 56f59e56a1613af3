// Stand-in for the Bukkit API's plug-in manager: loads, enables and disables plug-ins.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private final Server server;
    private final Logger log;
    private final Map<String, JavaPlugin> enabled = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
        this.log = server.getLogger();
    }

    /**
     * Enables the plug-in whose plugin.yml each class loader holds, each once every plug-in it
     * depends on is enabled; its {@code main} class is created in its own class loader.
     */
    public void loadPlugins(List<ClassLoader> loaders) {
        Map<PluginDescriptionFile, ClassLoader> pending = new LinkedHashMap<>();
        for (ClassLoader loader : loaders) {
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                pending.put(new PluginDescriptionFile(in), loader);
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not read the plugin.yml of " + loader, e);
            }
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (var entry : new ArrayList<>(pending.entrySet())) {
                // Only depend is checked, and a plug-in is enabled as soon as that list is met;
                // Bukkit also honours softdepend and loadbefore, and calls onLoad on every plug-in
                // before enabling any.
                if (enabled.keySet().containsAll(entry.getKey().getDepend())) {
                    pending.remove(entry.getKey());
                    progress = true;
                    try {
                        Class<?> main = Class.forName(entry.getKey().getMain(), true, entry.getValue());
                        enablePlugin((JavaPlugin) main.getDeclaredConstructor().newInstance(), entry.getKey());
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        log.log(Level.SEVERE, "Could not load " + entry.getKey().getName(), e);
                    }
                }
            }
        }
        pending.keySet().forEach(d -> log.severe("Could not load " + d.getName()
                + ": it depends on " + d.getDepend() + ", which aren't all enabled"));
    }

    /** Gives the plug-in its description, data folder, logger and commands, then calls onEnable. */
    public void enablePlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        String name = description.getName();
        plugin.init(server, description, server.getPluginsFolder().resolve(name).toFile(), server.logger("[" + name + "] "));
        // A command name that two plug-ins declare goes to the later one here, and aliases are not
        // registered; Bukkit keeps the first and reaches the other as plugin:name.
        description.getCommandUsages().forEach((command, usage) -> commands.put(command, new PluginCommand(usage, plugin)));
        enabled.put(name, plugin);
        log.info("Enabling " + name + " v" + description.getVersion());
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Error enabling " + name, e);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable and ends the plug-in's commands and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.values().remove(plugin)) {
            return;
        }
        log.info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }

    /** Disables every plug-in, the last enabled first. */
    public void disablePlugins() {
        List<JavaPlugin> plugins = new ArrayList<>(enabled.values());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public Set<String> getCommandNames() {
        return commands.keySet();
    }
}
