/*
 * Builds three 27-slot menus (main, settings and sync confirmation) and handles clicks in them as
 * an event listener. Each open method fills the inventory with gray glass, places buttons at fixed
 * slots, plays a chime and registers the inventory through openMenu. onInventoryClick acts on a
 * click only when the view's plain-text title matches one of the three titles and its top
 * inventory is the one registered for that player. startPendingSync stores an email and token pair
 * per player, and a download, upload or cancel click removes that pair. A settings click flips a
 * boolean config value a few ticks later, refreshes scoreboards or tab sorting, and reopens the
 * settings menu.
 */
package nl.solnoria.internal.manager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import nl.solnoria.Boardy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class GUIManager implements Listener {

    /**
     * Gives access to the main config, the config manager, the scoreboard manager and the command
     * manager.
     */
    private final Boardy plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Per-player email (key) and token (value) waiting for a choice in the sync menu.
     * startPendingSync fills it, openSyncConfirmMenu reads it, and a button click in that menu
     * removes it.
     */
    private final Map<UUID, KeyValue> pendingSessions = new HashMap<>();
    /**
     * The last inventory opened through openMenu for each player. The click handler compares
     * against it, so another inventory that happens to share one of the titles is ignored.
     */
    private final Map<UUID, Inventory> openMenus = new HashMap<>();

    public GUIManager(Boardy plugin) {
        this.plugin = plugin;
    }

    // --- MENU: MAIN ---
    public void openMainMenu(Player player) {
        // 27 slots make three rows of nine, so slots 11 and 15 sit in the middle row, two columns
        // in from each edge.
        Inventory inv = Bukkit.createInventory(null, 27, mm.deserialize("<dark_gray><bold>ʙᴏᴀʀᴅʏ</bold></dark_gray>"));
        fillGlass(inv);

        ItemStack settings = new ItemStack(Material.COMPARATOR);
        ItemMeta sMeta = settings.getItemMeta();
        sMeta.displayName(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>sᴇᴛᴛɪɴɢs</bold></gradient>"));
        sMeta.lore(Collections.singletonList(mm.deserialize("<gray>ᴄᴏɴғɪɢᴜʀᴇ ᴛʜᴇ sᴄᴏʀᴇʙᴏᴀʀᴅ")));
        settings.setItemMeta(sMeta);

        ItemStack reload = new ItemStack(Material.PAPER);
        ItemMeta rMeta = reload.getItemMeta();
        rMeta.displayName(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʀᴇʟᴏᴀᴅ</bold></gradient>"));
        rMeta.lore(Collections.singletonList(mm.deserialize("<gray>ʀᴇʟᴏᴀᴅ ᴀʟʟ ᴄᴏɴғɪɢᴜʀᴀᴛɪᴏɴs")));
        reload.setItemMeta(rMeta);

        // These slots must match the main-menu branch of onInventoryClick, where 11 opens settings
        // and 15 reloads.
        inv.setItem(11, settings);
        inv.setItem(15, reload);

        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f, 1.5f);
        openMenu(player, inv);
    }

    // --- MENU: SETTINGS ---
    public void openSettingsMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, mm.deserialize("<dark_gray><bold>ʙᴏᴀʀᴅʏ » sᴇᴛᴛɪɴɢs</bold></dark_gray>"));
        fillGlass(inv);

        // Scoreboard Toggle
        ItemStack scoreboard = createToggleItem("sᴄᴏʀᴇʙᴏᴀʀᴅ", plugin.getConfig().getBoolean("settings.scoreboard", true));
        // Tab Toggle
        ItemStack tab = createToggleItem("ᴛᴀʙʟɪsᴛ", plugin.getConfig().getBoolean("settings.tab", true));

        // Chat Toggle
        ItemStack chat = createToggleItem("ᴄʜᴀᴛ ғᴏʀᴍᴀᴛᴛɪɴɢ", plugin.getConfig().getBoolean("settings.chat-formatting", true));

        // Score Numbers Toggle
        ItemStack numbers = createToggleItem("sᴄᴏʀᴇ ɴᴜᴍʙᴇʀs", plugin.getConfig().getBoolean("settings.show-numbers", false));

        // Sorting Toggle (tab config)
        ItemStack sorting = createToggleItem("ᴛᴀʙ sᴏʀᴛɪɴɢ", plugin.getConfigManager().getTabConfig().getBoolean("sorting.enabled", true));

        // Mini Font Toggle
        ItemStack miniFont = createToggleItem("ᴍɪɴɪ ғᴏɴᴛ", plugin.getConfig().getBoolean("settings.mini-font", true));

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta bMeta = back.getItemMeta();
        bMeta.displayName(mm.deserialize("<red><bold>ʙᴀᴄᴋ</bold></red>"));
        back.setItemMeta(bMeta);

        // The slots must match the key mapping in onInventoryClick: 10 scoreboard, 11 tab, 12
        // chat, 14 numbers, 15 mini font, 16 sorting, 22 back. The defaults read above
        // (show-numbers false, the rest true) are repeated in the toggle code.
        inv.setItem(10, scoreboard);
        inv.setItem(11, tab);
        inv.setItem(12, chat);
        inv.setItem(14, numbers);
        inv.setItem(15, miniFont);
        inv.setItem(16, sorting);
        inv.setItem(22, back);

        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f, 1.8f);
        openMenu(player, inv);
    }

    // --- MENU: SYNC CONFIRM ---
    public void startPendingSync(Player player, String email, String token) {
        // put replaces any earlier pair for the same player, so only the latest email and token
        // are kept.
        pendingSessions.put(player.getUniqueId(), new KeyValue(email, token));
        openSyncConfirmMenu(player);
    }

    public void openSyncConfirmMenu(Player player) {
        // Without a pending entry, for example after a button click has already consumed it, the
        // menu is not built and the player's inventory view is closed.
        KeyValue pending = pendingSessions.get(player.getUniqueId());
        if (pending == null) {
            player.closeInventory();
            return;
        }

        Inventory inv = Bukkit.createInventory(null, 27, mm.deserialize("<dark_gray><bold>ʙᴏᴀʀᴅʏ » sʏɴᴄ ᴄᴏɴғɪʀᴍ</bold></dark_gray>"));
        fillGlass(inv);

        // Head
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        // If the meta is null the decoration is skipped, and slot 13 shows a plain head.
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(player);
            skullMeta.displayName(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>sʏɴᴄ ᴀᴄᴄᴏᴜɴᴛ?</bold></gradient>"));
            // The user line is the text before the first "@". For example, "name@host" gives
            // "name", and a string without "@" is shown whole.
            String rawUser = pending.key;
            if (rawUser.contains("@"))
                rawUser = rawUser.substring(0, rawUser.indexOf("@"));
            skullMeta.lore(Arrays.asList(
                    mm.deserialize("<gray>ᴇᴍᴀɪʟ: <white>" + pending.key),
                    mm.deserialize("<gray>ᴜsᴇʀ: <white>" + rawUser),
                    mm.deserialize(""),
                    mm.deserialize("<gray>sʏɴᴄ ᴡɪᴛʜ <green>ᴅᴀᴛᴀʙᴀsᴇ <gray>ᴏʀ <red>ɴᴏᴛ?")
            ));
            skull.setItemMeta(skullMeta);
        }

        // Download
        ItemStack download = new ItemStack(Material.LIME_CONCRETE);
        ItemMeta dlMeta = download.getItemMeta();
        dlMeta.displayName(mm.deserialize("<green><bold>ᴅᴏᴡɴʟᴏᴀᴅ ᴄʟᴏᴜᴅ ᴄᴏɴғɪɢ</bold></green>"));
        dlMeta.lore(Arrays.asList(
                mm.deserialize("<gray>ᴄᴏɴғɪʀᴍs ʟᴏɢɪɴ ᴀɴᴅ sʏɴᴄs"),
                mm.deserialize("<gray>ᴄʟᴏᴜᴅ ғɪʟᴇs ᴛᴏ ᴛʜɪs sᴇʀᴠᴇʀ."),
                mm.deserialize(""),
                mm.deserialize("<yellow>ᴄʟɪᴄᴋ ᴛᴏ ᴅᴏᴡɴʟᴏᴀᴅ (sʏɴᴄ ᴄʟᴏᴜᴅ ᴛᴏ ʟᴏᴄᴀʟ)")
        ));
        download.setItemMeta(dlMeta);

        // Upload
        ItemStack upload = new ItemStack(Material.ORANGE_CONCRETE);
        ItemMeta ulMeta = upload.getItemMeta();
        ulMeta.displayName(mm.deserialize("<yellow><bold>ᴏᴠᴇʀᴡʀɪᴛᴇ ᴄʟᴏᴜᴅ ᴅᴀᴛᴀʙᴀsᴇ</bold></yellow>"));
        ulMeta.lore(Arrays.asList(
                mm.deserialize("<gray>ᴄᴏɴғɪʀᴍs ʟᴏɢɪɴ ᴀɴᴅ sᴀᴠᴇs"),
                mm.deserialize("<gray>ʟᴏᴄᴀʟ ғɪʟᴇs ᴛᴏ ᴄʟᴏᴜᴅ ᴅᴀᴛᴀʙᴀsᴇ."),
                mm.deserialize(""),
                mm.deserialize("<yellow>ᴄʟɪᴄᴋ ᴛᴏ ᴏᴠᴇʀᴡʀɪᴛᴇ (ᴜᴘʟᴏᴀᴅ ʟᴏᴄᴀʟ ᴛᴏ ᴄʟᴏᴜᴅ)")
        ));
        upload.setItemMeta(ulMeta);

        // Cancel
        ItemStack cancel = new ItemStack(Material.RED_CONCRETE);
        ItemMeta cMeta = cancel.getItemMeta();
        cMeta.displayName(mm.deserialize("<red><bold>ᴄᴀɴᴄᴇʟ / ᴀʙᴏʀᴛ</bold></red>"));
        cMeta.lore(Arrays.asList(
                mm.deserialize("<gray>ᴀʙᴏʀᴛs ᴛʜᴇ ʟᴏɢɪɴ ᴘʀᴏᴄᴇss."),
                mm.deserialize("<gray>ᴅᴏᴇs ɴᴏᴛ sʏɴᴄ ᴏʀ sᴀᴠᴇ ᴛᴏᴋᴇɴ."),
                mm.deserialize(""),
                mm.deserialize("<red>ᴄʟɪᴄᴋ ᴛᴏ ᴀʙᴏʀᴛ ʟᴏɢɪɴ")
        ));
        cancel.setItemMeta(cMeta);

        // Only slots 11, 15 and 22 act as buttons in the click handler. The head at 13 is for
        // display only.
        inv.setItem(13, skull);
        inv.setItem(11, download);
        inv.setItem(15, upload);
        inv.setItem(22, cancel);

        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f, 1.2f);
        openMenu(player, inv);
    }

    // --- HELPERS ---
    private void openMenu(Player player, Inventory inv) {
        // The inventory is recorded before it is opened, and it replaces the player's previous
        // entry, so only the newest menu passes the click check.
        openMenus.put(player.getUniqueId(), inv);
        player.openInventory(inv);
    }
    private ItemStack createToggleItem(String name, boolean enabled) {
        // Lime dye means on and gray dye means off. The item shows the value read when the menu
        // was built, which is why a toggle rebuilds the whole menu.
        ItemStack item = new ItemStack(enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>" + name + "</bold></gradient>"));
        meta.lore(Arrays.asList(
                mm.deserialize("<gray>ᴄᴜʀʀᴇɴᴛʟʏ: " + (enabled ? "<green>ᴏɴ" : "<red>ᴏғғ")),
                mm.deserialize("<yellow>ᴄʟɪᴄᴋ ᴛᴏ sᴡɪᴛᴄʜ")
        ));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills every slot with a pane. Later setItem calls overwrite only the button slots.
     */
    private void fillGlass(Inventory inv) {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            // An empty display name makes the filler panes show no item name on hover.
            meta.displayName(Component.empty());
            glass.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
    }

    /**
     * Checks the title first and then that the top inventory is the player's registered menu. Only
     * after both checks pass does it cancel the event, so items in these menus cannot be taken or
     * moved.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Menus are recognised by their plain-text title and the inventory opened for the player
        String title = PlainTextComponentSerializer.plainText().serialize(e.getView().title());

        if (!title.equals("ʙᴏᴀʀᴅʏ") && !title.equals("ʙᴏᴀʀᴅʏ » sᴇᴛᴛɪɴɢs") && !title.equals("ʙᴏᴀʀᴅʏ » sʏɴᴄ ᴄᴏɴғɪʀᴍ")) return;
        // If the player has no registered menu, the lookup gives null, equals returns false, and
        // the click is left alone.
        if (!e.getView().getTopInventory().equals(openMenus.get(e.getWhoClicked().getUniqueId()))) return;
        e.setCancelled(true);

        // The event is cancelled before this check, so a clicker who is not a player still cannot
        // move items.
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // Raw slots number the top inventory from 0 to 26 first. Clicks in the player's own
        // inventory get higher numbers and match no button.
        int slot = e.getRawSlot();

        // Sync Menu
        if (title.equals("ʙᴏᴀʀᴅʏ » sʏɴᴄ ᴄᴏɴғɪʀᴍ")) {
            // Only a click on download, upload or cancel consumes the pending entry; other slots
            // keep it. A click after that finds nothing and just closes the menu.
            KeyValue pending = slot == 11 || slot == 15 || slot == 22
                    ? pendingSessions.remove(player.getUniqueId()) : pendingSessions.get(player.getUniqueId());
            // A click on a button after the entry was consumed lands here and only closes the
            // view.
            if (pending == null) {
                player.closeInventory();
                return;
            }

            if (slot == 11) {
                // Download
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                player.closeInventory();

                // The token is stored, the database is enabled, and the config is saved on the
                // main thread before the background task starts.
                plugin.getConfig().set("database.token", pending.value);
                plugin.getConfig().set("database.enabled", true);
                plugin.saveConfig();

                player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <green>sᴜᴄᴄᴇssғᴜʟʟʏ ᴄᴏɴɴᴇᴄᴛᴇᴅ ᴛᴏ cloud.example!"));
                player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>ᴅᴏᴡɴʟᴏᴀᴅɪɴɢ ᴄᴏɴғɪɢᴜʀᴀᴛɪᴏɴs ғʀᴏᴍ ᴄʟᴏᴜᴅ..."));

                // pullFromCloud runs off the main thread. The reload, messages and sound are sent
                // back to the main thread with runTask. On failure, only the exception message is
                // reported, and the saved token and enabled flag stay as written.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        plugin.getConfigManager().pullFromCloud();
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            plugin.getConfigManager().reload();
                            player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <green>sᴜᴄᴄᴇssғᴜʟʟʏ ᴅᴏᴡɴʟᴏᴀᴅᴇᴅ ᴀɴᴅ sʏɴᴄᴇᴅ ᴄʟᴏᴜᴅ ᴄᴏɴғɪɢs!"));
                            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);
                        });
                    } catch (Exception ex) {
                        Bukkit.getScheduler().runTask(plugin, () ->
                                player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <red>ғᴀɪʟᴇᴅ ᴛᴏ ᴅᴏᴡɴʟᴏᴀᴅ: " + ex.getMessage())));
                    }
                });
            } else if (slot == 15) {
                // Upload
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                player.closeInventory();

                // Writes the same config as the download branch. Only the direction of the
                // transfer differs.
                plugin.getConfig().set("database.token", pending.value);
                plugin.getConfig().set("database.enabled", true);
                plugin.saveConfig();

                player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <green>sᴜᴄᴄᴇssғᴜʟʟʏ ᴄᴏɴɴᴇᴄᴛᴇᴅ ᴛᴏ cloud.example!"));
                player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>ᴜᴘʟᴏᴀᴅɪɴɢ ʟᴏᴄᴀʟ ᴄᴏɴғɪɢᴜʀᴀᴛɪᴏɴs ᴛᴏ ᴄʟᴏᴜᴅ..."));

                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        // After pushToCloud no reload is done, because the local files were the
                        // source of the data.
                        plugin.getConfigManager().pushToCloud();
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <green>sᴜᴄᴄᴇssғᴜʟʟʏ ᴜᴘʟᴏᴀᴅᴇᴅ ʟᴏᴄᴀʟ ᴄᴏɴғɪɢs ᴛᴏ ᴄʟᴏᴜᴅ!"));
                            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);
                        });
                    } catch (Exception ex) {
                        Bukkit.getScheduler().runTask(plugin, () ->
                                player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <red>ғᴀɪʟᴇᴅ ᴛᴏ ᴜᴘʟᴏᴀᴅ: " + ex.getMessage())));
                    }
                });
            } else if (slot == 22) {
                // The entry was already removed above, and no config is written, so the token is
                // discarded.
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.8f);
                player.closeInventory();
                player.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <red>ʟᴏɢɪɴ ᴀʙᴏʀᴛᴇᴅ! <gray>ᴀᴄᴄᴏᴜɴᴛ ᴡᴀs ɴᴏᴛ ʟɪɴᴋᴇᴅ."));
            }
            return;
        }

        // Main Menu
        if (title.equals("ʙᴏᴀʀᴅʏ")) {
            if (slot == 11) {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                openSettingsMenu(player);
            } else if (slot == 15) {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                player.closeInventory();
                // The view is closed first, and the reload itself is delegated to the command
                // manager.
                plugin.getCommandManager().performReload(player);
            }
        }
        // Settings Menu
        else {
            // The back button rebuilds the main menu, which also re-registers it in openMenus.
            if (slot == 22) {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.8f);
                openMainMenu(player);
                return;
            }

            // Map the clicked slot to its config path
            String key = null;
            // Slot 16 maps to "tab.sorting.enabled" only as a marker that the prefix check below
            // recognises. The value actually flipped is "sorting.enabled" in the tab config.
            if (slot == 10) key = "settings.scoreboard";
            else if (slot == 11) key = "settings.tab";
            else if (slot == 12) key = "settings.chat-formatting";
            else if (slot == 14) key = "settings.show-numbers";
            else if (slot == 15) key = "settings.mini-font";
            else if (slot == 16) key = "tab.sorting.enabled";

            if (key != null) {
                String finalKey = key;
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.2f);

                // The toggle runs three ticks later on the main thread, after this click event has
                // finished, and then rebuilds the menu.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (finalKey.startsWith("tab.sorting")) {
                        boolean current = plugin.getConfigManager().getTabConfig().getBoolean("sorting.enabled", true);
                        plugin.getConfigManager().getTabConfig().set("sorting.enabled", !current);
                        plugin.getConfigManager().saveTabConfig();
                    } else {
                        // Same default as shown in the settings menu
                        boolean current = plugin.getConfig().getBoolean(finalKey, !finalKey.equals("settings.show-numbers"));
                        plugin.getConfig().set(finalKey, !current);
                        plugin.saveConfig();
                    }

                    // Refresh scoreboards or tab sorting
                    if (finalKey.contains("scoreboard") || finalKey.contains("numbers") || finalKey.contains("mini-font")) {
                        plugin.getScoreboardManager().clearAll();
                        for (Player p : Bukkit.getOnlinePlayers()) plugin.getScoreboardManager().setupPlayer(p);
                    } else if (finalKey.contains("sorting")) {
                        plugin.getScoreboardManager().updateSorting();
                    }
                    // Reopening shows the new on/off state and re-registers the menu, so the next
                    // click still passes the check.
                    openSettingsMenu(player);
                }, 3L);
            }
        }
    }
}
