// Stand-in for the Bukkit API's scheduler: a main thread at 20 ticks a second and worker threads.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Sync tasks run on the main thread, async ones on workers; delays and periods are in ticks of 50 ms. */
public final class BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Server thread"));
    private final ScheduledExecutorService workers = Executors.newScheduledThreadPool(4, r -> daemon(r, "Scheduler worker"));
    private final Map<Plugin, Set<BukkitTask>> tasks = new ConcurrentHashMap<>();
    private final Logger log;

    public BukkitScheduler(Logger log) {
        this.log = log;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // Unlike Bukkit, which throws IllegalPluginAccessException when the plug-in is not
        // enabled, this stub schedules for any plug-in.
        return track(plugin, main.schedule(guard(plugin, task), delay * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return track(plugin, workers.submit(guard(plugin, task)));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException here,
        // whereas Bukkit runs a zero period every tick and a negative one once.
        return track(plugin, workers.scheduleAtFixedRate(
                guard(plugin, task), delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    public void cancelTasks(Plugin plugin) {
        Set<BukkitTask> owned = tasks.remove(plugin);
        if (owned != null) {
            owned.forEach(BukkitTask::cancel);
        }
    }

    /** Runs the work on the main thread and waits for it, as the console does with a command. */
    public void runAndWait(Runnable work) {
        try {
            main.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.log(Level.SEVERE, "Error on the main thread", e.getCause());
        }
    }

    public void shutdown() {
        main.shutdownNow();
        workers.shutdownNow();
    }

    private BukkitTask track(Plugin plugin, Future<?> future) {
        Set<BukkitTask> owned = tasks.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet());
        owned.removeIf(BukkitTask::isDone);
        BukkitTask task = new BukkitTask(future);
        owned.add(task);
        return task;
    }

    private Runnable guard(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing a task", e);
            }
        };
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }
}
