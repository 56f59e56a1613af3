// Stand-in for Skript's script loader: keeps the loaded scripts, which here only record their text.
package ch.njol.skript;

import ch.njol.skript.config.Config;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class ScriptLoader {

    private static final Set<Script> LOADED = ConcurrentHashMap.newKeySet();

    private ScriptLoader() {}

    /** Hooks opened before and closed after a load. */
    public interface OpenCloseable {

        OpenCloseable EMPTY = new OpenCloseable() {
            @Override
            public void open() {}

            @Override
            public void close() {}
        };

        void open();

        void close();
    }

    /** A script that Skript has loaded. */
    public static final class Script {

        private final Config config;

        Script(Config config) {
            this.config = config;
        }

        public Config getConfig() {
            return config;
        }
    }

    public static CompletableFuture<Void> loadScripts(List<Config> configs, OpenCloseable hooks) {
        hooks.open();
        try {
            for (Config config : configs) {
                // Only records the config and logs it; Skript instead parses the script and
                // registers what it declares, so no line of a script ever runs here.
                LOADED.add(new Script(config));
                Skript.getInstance().getLogger().info(
                        "Loaded script " + config.getFileName() + " (" + config.getLines().size() + " lines)");
            }
        } finally {
            hooks.close();
        }
        return CompletableFuture.completedFuture(null);
    }

    public static Set<Script> getLoadedScripts() {
        return Set.copyOf(LOADED);
    }

    public static void unloadScripts(Set<Script> scripts) {
        for (Script script : scripts) {
            if (LOADED.remove(script)) {
                Skript.getInstance().getLogger().info("Unloaded script " + script.getConfig().getFileName());
            }
        }
    }
}
