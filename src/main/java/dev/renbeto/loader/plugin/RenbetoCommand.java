/*
 * Handles /renbeto. Its status subcommand, which is also the default with no arguments, lists each
 * licensed script the loader holds. Its reload subcommand re-fetches running scripts and then
 * loads configured ones that are not yet running. Any other subcommand returns false so Bukkit
 * shows the usage. Tab completion offers the two subcommands for the first argument only.
 */
package dev.renbeto.loader.plugin;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** {@code /renbeto status|reload} — status shows what's running. */
final class RenbetoCommand implements CommandExecutor, TabCompleter {

    private final RenbetoLoaderPlugin plugin;

    RenbetoCommand(RenbetoLoaderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status" -> status(sender);
            case "reload" -> {
                sender.sendMessage("[Renbeto] Checking for updates…");
                // reloadAll queues a fresh fetch for each running script. loadConfigured then
                // skips those, so each one is fetched once, and replies arrive later from the
                // async fetch.
                plugin.scripts().reloadAll(sender);
                plugin.loadConfigured(sender);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void status(CommandSender sender) {
        var scripts = plugin.scripts();
        // Only the first eight characters of the fingerprint are shown, so it must be at least
        // that long.
        sender.sendMessage("[Renbeto] Loader " + plugin.getDescription().getVersion()
                + " · server ID " + scripts.fingerprint().substring(0, 8) + "…");
        var running = scripts.running();
        if (running.isEmpty()) {
            sender.sendMessage("  No licensed scripts loaded.");
            return;
        }
        for (var r : running) {
            var line = new StringBuilder("  ").append(r.script()).append(" v").append(r.version());
            if (r.pinnedVersion() != null) {
                line.append(" (pinned)");
            }
            // A null lastCheckIn marks an offline copy, which shows its grace deadline instead.
            if (r.lastCheckIn() == null) {
                line.append(" · offline copy, good until ").append(r.graceUntil());
            } else {
                line.append(" · checked in ").append(ago(r.lastCheckIn()));
            }
            if (r.latestVersion() != null && !r.latestVersion().equals(r.version())) {
                line.append(" · v").append(r.latestVersion()).append(" available");
            }
            sender.sendMessage(line.toString());
        }
    }

    private static String ago(Instant when) {
        long minutes = Duration.between(when, Instant.now()).toMinutes();
        // Minutes are truncated. 90 minutes gives "90 min ago", and 150 minutes gives "2 h ago"
        // (150 / 60 = 2).
        return minutes < 1 ? "just now"
                : minutes < 120 ? minutes + " min ago"
                        : (minutes / 60) + " h ago";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias,
            String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        // Matching is by case-insensitive prefix: "re" offers reload and "S" offers status.
        return List.of("status", "reload").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
    }
}
