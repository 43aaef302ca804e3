// Stand-in for an online player: keeps and prints what the player receives (messages, sounds, boss
// bars, menus), and holds the scoreboard and tab header and footer that the game would show.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends HumanEntity {
    private final boolean op;
    private final Location location = new Location();
    private final List<Sound> sounds = new CopyOnWriteArrayList<>();
    private final Map<BossBar, BossBar.Listener> bossBars = new ConcurrentHashMap<>();
    private boolean online = true;
    private Scoreboard scoreboard;
    private InventoryView openInventory;
    private Component header = Component.empty();
    private Component footer = Component.empty();

    public Player(String name, boolean op) {
        super(name);
        this.op = op;
    }

    public boolean isOp() { return op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public Location getLocation() { return location; }
    public List<Sound> getSounds() { return sounds; }
    public Set<BossBar> getBossBars() { return bossBars.keySet(); }
    /**
     * Null until setScoreboard is called, unlike Bukkit, which starts a player on the main
     * scoreboard.
     */
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    public InventoryView getOpenInventory() { return openInventory; }
    public Component getHeader() { return header; }
    public Component getFooter() { return footer; }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The sound is only recorded and printed, and location, volume and pitch are ignored.
        sounds.add(sound);
        print("sound " + sound);
    }

    public InventoryView openInventory(Inventory inventory) {
        // No open event is fired and the view is never refused, unlike Bukkit, which fires
        // InventoryOpenEvent and returns null when it is cancelled.
        openInventory = new InventoryView(this, inventory);
        print("menu: " + Server.plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().name().endsWith("GLASS_PANE")) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("  " + slot + ": " + Server.plain(meta.displayName()));
            if (meta.lore() != null) meta.lore().forEach(l -> line.append(" | ").append(Server.plain(l)));
            print(line.toString());
        }
        return openInventory;
    }

    public void closeInventory() {
        // No close event is fired here, unlike Bukkit, which fires InventoryCloseEvent.
        openInventory = null;
    }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void showBossBar(BossBar bar) {
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarProgressChanged(BossBar bossBar, float oldProgress, float newProgress) {
                print("boss bar " + Math.round(newProgress * 100) + "%");
            }
        };
        if (bossBars.putIfAbsent(bar, listener) != null) return;
        bar.addListener(listener);
        print("boss bar: " + Server.plain(bar.name()) + " " + Math.round(bar.progress() * 100) + "%");
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bossBars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        print("boss bar hidden");
    }
}
