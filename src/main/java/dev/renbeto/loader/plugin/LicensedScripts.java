package dev.renbeto.loader.plugin;

import dev.renbeto.loader.core.Heartbeat;
import dev.renbeto.loader.core.LicenseKeys;
import dev.renbeto.loader.core.LoadedScript;
import dev.renbeto.loader.core.LoaderException;
import dev.renbeto.loader.core.ScriptFetcher;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Licence loading, the periodic check-in, and hand-off to Skript.
 *
 * <p>Each licensed script is fetched and handed to Skript's own engine ({@link SkriptBridge}).
 * Running scripts check in periodically; a copy whose licence is no longer active is stopped.</p>
 */
final class LicensedScripts {

    /** One loaded licensed script and the state of its licence. */
    record Running(
            String script,
            String key, // normalized
            String pinnedVersion, // null = latest
            String version, // version actually running
            String latestVersion,
            boolean offline,
            Instant graceUntil,
            Instant lastCheckIn // heartbeat or load for an online copy, null when offline
            ) {
    }

    private final Plugin plugin;
    private final Logger log;
    private final ScriptFetcher fetcher;
    private final SkriptBridge skript;

    private final Map<String, Running> running = new ConcurrentHashMap<>();
    private final Set<String> loading = ConcurrentHashMap.newKeySet(); // in-flight script ids
    private final Set<String> updateNoticeShown = ConcurrentHashMap.newKeySet();

    LicensedScripts(Plugin plugin, ScriptFetcher fetcher, SkriptBridge skript) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.fetcher = fetcher;
        this.skript = skript;
    }

    List<Running> running() {
        return new ArrayList<>(running.values());
    }

    String fingerprint() {
        return fetcher.fingerprint();
    }

    /**
     * Fetches on an async thread (the licensing call blocks) and hands the result to Skript on the
     * main thread.
     */
    void load(String script, String key, String pinnedVersion, CommandSender replyTo) {
        if (!loading.add(script)) {
            reply(replyTo, script + " is already loading.");
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final LoadedScript loaded;
            try {
                loaded = fetcher.fetch(script, key, pinnedVersion);
            } catch (LoaderException e) {
                loading.remove(script);
                String message = "Couldn't load " + script + ": " + e.getMessage();
                log.warning(message);
                reply(replyTo, message);
                // An unreachable backend or an invalid request keeps any running copy; any other
                // answer from the server stops it.
                if (!e.code().equals("unreachable") && !e.code().startsWith("invalid_")) {
                    Bukkit.getScheduler().runTask(plugin, () -> unload(script, null));
                }
                return;
            } catch (RuntimeException e) {
                loading.remove(script);
                log.log(Level.SEVERE, "Unexpected error loading " + script, e);
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () ->
                    hand(loaded, LicenseKeys.normalize(key), pinnedVersion, replyTo));
        });
    }

    private void hand(LoadedScript loaded, String key, String pinnedVersion, CommandSender replyTo) {
        String script = loaded.script();
        try {
            skript.load(script, loaded.source()).whenComplete((info, error) ->
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        loading.remove(script);
                        if (error != null) {
                            log.log(Level.SEVERE, "Skript couldn't load " + script, error);
                            reply(replyTo, "Skript couldn't load " + script + ". See the console.");
                            return;
                        }
                        running.put(script, new Running(
                                script, key, pinnedVersion,
                                loaded.release().version(), loaded.latestVersion(),
                                loaded.offline(), loaded.graceUntil(),
                                loaded.offline() ? null : Instant.now()));
                        updateNoticeShown.remove(script);
                        String message = "Loaded " + script + " v" + loaded.release().version()
                                + (loaded.offline()
                                        ? " from the offline copy (Renbeto is unreachable;"
                                                + " good until " + loaded.graceUntil() + ")"
                                        : "");
                        log.info(message);
                        reply(replyTo, message);
                        noticeUpdate(running.get(script));
                    }));
        } catch (ReflectiveOperationException | RuntimeException e) {
            loading.remove(script);
            log.log(Level.SEVERE, "Couldn't hand " + script + " to Skript. This"
                    + " Skript version may not be supported yet.", e);
            reply(replyTo, "Couldn't hand " + script + " to Skript. See the console.");
        }
    }

    /**
     * Stops a licensed script: removes it from our map, then unloads it from Skript. Logs the
     * reason when one is given and the script was running.
     */
    void unload(String script, String reason) {
        Running was = running.remove(script);
        try {
            skript.unload(script);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.log(Level.WARNING, "Couldn't unload " + script, e);
        }
        if (was != null && reason != null) {
            log.warning("Stopped " + script + ": " + reason);
        }
    }

    void unloadAll() {
        for (String script : new ArrayList<>(running.keySet())) {
            unload(script, null);
        }
    }

    /** Reload: fetch fresh copies (checking for updates) and replace what's loaded. */
    void reloadAll(CommandSender replyTo) {
        for (Running r : running()) {
            load(r.script(), r.key(), r.pinnedVersion(), replyTo);
        }
    }

    boolean isRunning(String script) {
        return running.containsKey(script);
    }

    /**
     * Checks in every running licensed script. Off the main thread (the call blocks); work
     * that touches Skript hops back.
     */
    void heartbeatAll() {
        for (Running r : running()) {
            try {
                Heartbeat beat = fetcher.heartbeat(r.script(), r.key(), r.version());
                if (beat.active()) {
                    Instant grace = fetcher.graceUntil(r.script(), r.key(), r.version())
                            .orElse(r.graceUntil());
                    Running updated = new Running(
                            r.script(), r.key(), r.pinnedVersion(), r.version(),
                            beat.latestVersion() == null ? r.latestVersion() : beat.latestVersion(),
                            false, grace, Instant.now());
                    running.replace(r.script(), r, updated);
                    noticeUpdate(updated);
                } else if ("version_removed".equals(beat.status()) && r.pinnedVersion() == null) {
                    // A follow-latest copy switches to the latest version still published.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        unload(r.script(), beat.message());
                        load(r.script(), r.key(), null, null);
                    });
                } else {
                    // Licence is no longer active: stop the copy.
                    String reason = beat.message() == null ? beat.status() : beat.message();
                    Bukkit.getScheduler().runTask(plugin, () -> unload(r.script(), reason));
                }
            } catch (IOException e) {
                // Couldn't reach Renbeto — keep running inside the offline grace window, stop once
                // it's lapsed.
                if (r.graceUntil() != null && Instant.now().isAfter(r.graceUntil())) {
                    Bukkit.getScheduler().runTask(plugin, () -> unload(r.script(),
                            "Renbeto has been unreachable for longer than the"
                                    + " offline grace period."));
                } else {
                    log.warning("Couldn't reach Renbeto to check in for " + r.script()
                            + " (" + e.getMessage() + "). It keeps running until "
                            + r.graceUntil() + ".");
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Check-in for " + r.script() + " failed", e);
            }
        }
    }

    /** Once per load, tell the console a newer version is available. */
    private void noticeUpdate(Running r) {
        if (r == null || r.pinnedVersion() != null || r.latestVersion() == null
                || r.latestVersion().equals(r.version())) {
            return;
        }
        if (updateNoticeShown.add(r.script())) {
            log.info(r.script() + " v" + r.latestVersion() + " is available (running v"
                    + r.version() + "). Run /renbeto reload to update.");
        }
    }

    private void reply(CommandSender to, String message) {
        if (to == null || to == Bukkit.getConsoleSender()) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> to.sendMessage("[Renbeto] " + message));
    }
}
