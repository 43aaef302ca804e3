// Stand-in for Bukkit's scheduler: main-thread tasks run by the server's ticks; async tasks run on
// other threads, timers among them paced by the same ticks.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return schedule(task, 0, 0, false); }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return schedule(task, delay, 0, false); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, period, false); }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period, true);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(task);
        // The returned task is not tracked, so cancelling it never stops the run, unlike Bukkit.
        return new BukkitTask(task, currentTick, 0, true);
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period, boolean async) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    /** One server tick: runs, or hands to another thread, each task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) {
                tasks.remove(task);
            } else if (task.nextRun <= currentTick) {
                // A period of 0 runs the task once, whereas Bukkit's timers treat 0 as every tick.
                if (task.period > 0) task.nextRun = currentTick + task.period;
                else tasks.remove(task);
                // An exception from a main-thread task leaves tick() and skips later tasks, unlike
                // Bukkit, which logs it.
                if (task.async) async.execute(task.runnable);
                else task.runnable.run();
            }
        }
    }

    public void shutdown() {
        tasks.clear();
        async.shutdownNow();
    }
}
