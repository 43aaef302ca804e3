// Stand-in for Bukkit's self-scheduling task, which can cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        // No check against scheduling twice, unlike Bukkit's IllegalStateException.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    public void cancel() {
        // Before scheduling this throws NullPointerException, not Bukkit's IllegalStateException.
        task.cancel();
    }
}
