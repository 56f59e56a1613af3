// Stand-in for the Bukkit API: only the members the plug-in calls.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public final class BukkitTask {

    private final Future<?> future;

    BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }

    boolean isDone() {
        return future.isDone();
    }
}
