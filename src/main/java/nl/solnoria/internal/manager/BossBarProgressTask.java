/*
 * Fills a boss bar by 0.1 per run until it is full. Then it hides the bar from all online players
 * five ticks later and stops repeating.
 */
package nl.solnoria.internal.manager;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

class BossBarProgressTask extends BukkitRunnable {
    float progress = 0.0f;
    final BossBar bossBar;
    final CommandManager commandManager;

    BossBarProgressTask(CommandManager commandManager, BossBar bar) {
        this.commandManager = commandManager;
        this.bossBar = bar;
    }

    @Override
    public void run() {
        // About ten runs bring the float sum to 1.0 or slightly past it.
        progress += 0.1f;
        if (progress >= 1.0f) {
            // Set exactly to 1.0 so the overshoot never reaches the bar.
            bossBar.progress(1.0f);
            Bukkit.getScheduler().runTaskLater(commandManager.plugin, () -> {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.hideBossBar(bossBar);
                }
            }, 5L);
            cancel();
        } else {
            bossBar.progress(progress);
        }
    }
}
