package dev.renbeto.loader.plugin;

import ch.njol.skript.Skript;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads licensed scripts through Skript's own engine — the loader's one seam with Skript's
 * versions.
 *
 * <p>Everything is resolved by reflection, so the constructor throws if Skript doesn't expose what
 * it expects and the plugin refuses to start rather than half-working.</p>
 *
 * <p>Loading goes through {@code ScriptLoader.loadScripts(List, hooks)}, whose second parameter is
 * an interface. Its static {@code EMPTY} instance is used when it has one; otherwise a dynamic
 * proxy answers every call with a default value.</p>
 */
final class SkriptBridge {

    private final File folder; // scripts/-renbeto, the file name each config is given
    private final Constructor<?> configConstructor;
    private final boolean configTakesPath; // true when Config takes a Path instead of a File
    private final Method loadScripts;
    private final Object noLogging; // hooks passed to loadScripts
    private final Method loadedScripts;
    private final Method unloadScripts;

    // script id -> the Config handed to ScriptLoader. Loaded scripts are matched to it by identity.
    private final Map<String, Object> configs = new ConcurrentHashMap<>();

    SkriptBridge() throws ReflectiveOperationException {
        folder = new File(new File(Skript.getInstance().getDataFolder(), "scripts"), "-renbeto");

        Class<?> configClass = Class.forName("ch.njol.skript.config.Config");
        Constructor<?> found = null;
        boolean takesPath = false;
        for (Constructor<?> c : configClass.getConstructors()) {
            var p = c.getParameterTypes();
            // (InputStream, String, File | Path, boolean, boolean, String)
            if (p.length == 6 && p[0] == InputStream.class && p[1] == String.class
                    && p[3] == boolean.class && p[4] == boolean.class && p[5] == String.class
                    && (p[2] == File.class || p[2] == Path.class)) {
                found = c;
                takesPath = p[2] == Path.class;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException("Config(InputStream, String, File, boolean, boolean, String)");
        }
        this.configConstructor = found;
        this.configTakesPath = takesPath;

        // Prefer a loadScripts(List, hooks) whose hooks interface has an EMPTY instance; otherwise
        // use the first one found with a proxy.
        Class<?> loader = Class.forName("ch.njol.skript.ScriptLoader");
        Method load = null;
        Object hooks = null;
        for (Method m : loader.getDeclaredMethods()) {
            var p = m.getParameterTypes();
            if (!m.getName().equals("loadScripts") || p.length != 2
                    || p[0] != List.class || !p[1].isInterface()) {
                continue;
            }
            Object candidate = emptyHooks(p[1]);
            if (candidate != null) {
                load = m;
                hooks = candidate;
                break;
            }
            if (load == null) { // keep the first loadScripts as fallback
                load = m;
                hooks = Proxy.newProxyInstance(
                        p[1].getClassLoader(), new Class<?>[]{p[1]},
                        (proxy, method, args) -> defaultValue(proxy, method, args));
            }
        }
        if (load == null) {
            throw new NoSuchMethodException("ScriptLoader.loadScripts(List, OpenCloseable)");
        }
        load.setAccessible(true);
        this.loadScripts = load;
        this.noLogging = hooks;
        this.loadedScripts = loader.getMethod("getLoadedScripts");
        this.unloadScripts = loader.getMethod("unloadScripts", Set.class);
    }

    /** The interface's static {@code EMPTY} instance, or {@code null} if it doesn't have one. */
    private static Object emptyHooks(Class<?> iface) {
        try {
            Field f = iface.getField("EMPTY");
            if (Modifier.isStatic(f.getModifiers()) && iface.isAssignableFrom(f.getType())) {
                return f.get(null);
            }
        } catch (ReflectiveOperationException ignored) {
            // no EMPTY, or not reachable — caller falls back to the proxy
        }
        return null;
    }

    /** Default return value for any method on the hooks proxy. */
    private static Object defaultValue(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return args != null && args.length == 1 && proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "RenbetoLoader no-op hooks";
            default:
                break;
        }
        Class<?> rt = method.getReturnType();
        if (rt == boolean.class) {
            return false;
        }
        if (rt.isPrimitive() && rt != void.class) {
            return 0;
        }
        return null; // void or reference types
    }

    /** Parses the fetched source into a Skript config and hands it to Skript's loader. */
    CompletableFuture<?> load(String scriptId, String source) throws ReflectiveOperationException {
        unload(scriptId); // reload = out with the old copy, in with the new one
        File file = new File(folder, scriptId + ".sk");
        Object config;
        try (InputStream in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8))) {
            config = configConstructor.newInstance(
                    in, scriptId + ".sk", configTakesPath ? file.toPath() : file, true, false, ":");
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
        configs.put(scriptId, config);
        var list = new ArrayList<Object>();
        list.add(config);
        return (CompletableFuture<?>) loadScripts.invoke(null, list, noLogging);
    }

    /** Unloads a Skript script we previously loaded. No-op if we never loaded it. */
    void unload(String scriptId) throws ReflectiveOperationException {
        Object config = configs.remove(scriptId);
        if (config == null) {
            return;
        }
        var matches = new HashSet<Object>();
        @SuppressWarnings("unchecked")
        Collection<Object> loaded = (Collection<Object>) loadedScripts.invoke(null);
        for (Object info : loaded) {
            if (info.getClass().getMethod("getConfig").invoke(info) == config) {
                matches.add(info);
            }
        }
        if (!matches.isEmpty()) {
            unloadScripts.invoke(null, matches);
        }
    }

    /** True once Skript has finished loading the script this instance handed to it. */
    boolean isLoaded(String scriptId) {
        Object config = configs.get(scriptId);
        if (config == null) {
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Collection<Object> loaded = (Collection<Object>) loadedScripts.invoke(null);
            for (Object info : loaded) {
                if (info.getClass().getMethod("getConfig").invoke(info) == config) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException ignored) {
            // treated as not loaded
        }
        return false;
    }
}
