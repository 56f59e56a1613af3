/*
 * Starts the loader in a fixed order: it checks api-url, loads or creates the server fingerprint,
 * builds the Skript bridge, and then wires the licensing client, offline cache and public keys
 * into a ScriptFetcher owned by LicensedScripts. A failure in any of the first three steps logs
 * the error and disables the plugin before anything is registered. After that it registers the
 * Skript effect and /renbeto, starts a repeating asynchronous check-in, and schedules the
 * configured licences to load. onDisable cancels the check-in and unloads every script, and the
 * static instance lets the effect reach the live plugin.
 */
package dev.renbeto.loader.plugin;

import ch.njol.skript.Skript;

import dev.renbeto.loader.core.LicensingClient;
import dev.renbeto.loader.core.OfflineCache;
import dev.renbeto.loader.core.PublicKeys;
import dev.renbeto.loader.core.ScriptFetcher;
import dev.renbeto.loader.core.ServerIdentity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The Renbeto Loader: fetches licensed scripts, hands them to Skript's own engine, and checks
 * in periodically so a script whose licence is no longer active is stopped.
 *
 * <p>Licensed scripts are listed under {@code licenses} in {@code config.yml}, each with a
 * {@code script}, a {@code key} and an optional {@code version}; {@code api-url} sets the
 * licensing API.</p>
 */
public final class RenbetoLoaderPlugin extends JavaPlugin {

    /**
     * Volatile so that a read from any thread sees the latest assignment or clearing.
     */
    private static volatile RenbetoLoaderPlugin instance;

    static RenbetoLoaderPlugin instance() {
        return instance;
    }

    private LicensedScripts scripts;
    private BukkitTask heartbeats;

    LicensedScripts scripts() {
        return scripts;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        Path data = getDataFolder().toPath();

        URI api;
        try {
            // Whitespace is trimmed first. A URL that parses but has another scheme, or none, is
            // rejected just like a malformed one.
            api = new URI(getConfig().getString("api-url", "http://localhost:4000").trim());
            if (!"https".equals(api.getScheme()) && !"http".equals(api.getScheme())) {
                throw new URISyntaxException(api.toString(), "must start with https://");
            }
        } catch (URISyntaxException e) {
            getLogger().severe("api-url in config.yml isn't a valid URL: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Plain http still runs; only hosts that isLocal accepts skip the warning.
        if ("http".equals(api.getScheme()) && !isLocal(api.getHost())) {
            getLogger().warning("api-url doesn't use HTTPS. That's only safe for local testing.");
        }

        final String fingerprint;
        try {
            // The fingerprint feeds the ScriptFetcher below, so the plugin stops here if it can't
            // be read or created.
            fingerprint = ServerIdentity.loadOrCreate(data.resolve("server-id"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Couldn't create the server ID in " + data, e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        final SkriptBridge bridge;
        try {
            // SkriptBridge resolves Skript internals by reflection in its constructor, so an
            // unsupported Skript version fails here instead of at the first load.
            bridge = new SkriptBridge();
        } catch (ReflectiveOperationException | RuntimeException e) {
            getLogger().log(Level.SEVERE,
                    "This version of Skript isn't supported by the Renbeto Loader yet.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        LicensingClient client = new LicensingClient(api, "RenbetoLoader/" + getDescription().getVersion());
        ScriptFetcher fetcher = new ScriptFetcher(
                client,
                new OfflineCache(data.resolve("cache")),
                new PublicKeys(getConfig().getString("public-key", ""),
                        data.resolve("public-key.txt"), client),
                fingerprint,
                Clock.systemUTC());

        scripts = new LicensedScripts(this, fetcher, bridge);
        // Published only after scripts is set, so the effect never sees a plugin whose scripts()
        // is null.
        instance = this;

        // Wrapped so a failure here leaves the command and heartbeats working.
        try {
            Skript.registerAddon(this);
            Skript.registerEffect(EffLoadLicensedScript.class, EffLoadLicensedScript.PATTERN);
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING,
                    "Couldn't register the `load licensed skript` effect. Restart the server"
                            + " rather than reloading plugins.", e);
        }

        PluginCommand command = getCommand("renbeto");
        if (command != null) {
            var handler = new RenbetoCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }

        // The interval is at least 5 minutes. At 20 ticks per second, the default of 30 becomes 30
        // * 60 * 20 = 36000 ticks, used as both the first delay and the period.
        long minutes = Math.max(5, getConfig().getLong("heartbeat-minutes", 30));
        // Runs off the main thread because heartbeatAll blocks on network calls. It hops back to
        // the main thread itself for work that touches Skript.
        heartbeats = getServer().getScheduler().runTaskTimerAsynchronously(this,
                scripts::heartbeatAll, minutes * 60 * 20, minutes * 60 * 20);

        // Load the configured licences one second (20 ticks) after enabling.
        getServer().getScheduler().runTaskLater(this, () -> loadConfigured(null), 20L);

        getLogger().info("Server ID " + fingerprint.substring(0, 8) + "…, licensing API " + client.base());
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that disabled the plugin before these fields were
        // assigned.
        if (heartbeats != null) {
            heartbeats.cancel();
        }
        if (scripts != null) {
            scripts.unloadAll();
        }
        // Cleared so that the effect does nothing once the plugin is disabled.
        instance = null;
    }

    /** Loads every licensed script named in config.yml that isn't already running. */
    void loadConfigured(CommandSender replyTo) {
        // Re-reads config.yml from disk so /renbeto reload picks up edited licence entries.
        reloadConfig();
        for (Map<?, ?> entry : getConfig().getMapList("licenses")) {
            Object script = entry.get("script");
            Object key = entry.get("key");
            Object version = entry.get("version");
            // script and key are required. A missing version passes null, which loads the latest
            // release.
            if (script == null || key == null) {
                getLogger().warning("Skipping a licenses entry in config.yml without a script and key.");
                continue;
            }
            // A running script is skipped, so a changed key or version in config does not reach it
            // here. reloadAll reuses the stored values instead.
            if (scripts.isRunning(script.toString())) {
                continue;
            }
            scripts.load(script.toString(), key.toString(),
                    version == null ? null : version.toString(), replyTo);
        }
    }

    /**
     * Hosts are compared as exact strings. URI.getHost keeps the brackets on IPv6 literals, so
     * both forms of ::1 are listed.
     */
    private static boolean isLocal(String host) {
        return host != null
                && (host.equals("localhost") || host.equals("127.0.0.1")
                        || host.equals("::1") || host.equals("[::1]"));
    }
}
