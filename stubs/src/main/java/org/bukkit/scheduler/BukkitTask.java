// Stand-in for a scheduled task, which can be cancelled.
package org.bukkit.scheduler;

/**
 * Unlike Bukkit's, it has no task id, owner or isSync.
 */
public class BukkitTask {
    final Runnable runnable;
    final long period;
    final boolean async;
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(Runnable runnable, long nextRun, long period, boolean async) {
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
        this.async = async;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
