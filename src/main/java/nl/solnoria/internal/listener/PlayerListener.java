/*
 * Sets up a scoreboard when a player joins and tears it down when they leave. Joining operators
 * may also get two delayed chat notices. One appears when PlaceholderAPI is not enabled, and one
 * when the update checker has flagged a newer release. On quit, the scoreboard is removed before
 * the messaging manager is told.
 */
package nl.solnoria.internal.listener;

import net.kyori.adventure.text.minimessage.MiniMessage;

import nl.solnoria.Boardy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
    private final Boardy plugin;
    private static final String PAPI_URL = "https://www.spigotmc.org/resources/placeholderapi.6245/";
    private final MiniMessage mm = MiniMessage.miniMessage();

    public PlayerListener(Boardy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        plugin.getScoreboardManager().setupPlayer(p);
        
        if (p.isOp()) {
            if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                // 60 ticks is about three seconds at 20 ticks per second.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The player may have left during the delay, so the notice is only sent if
                    // they are still online.
                    if (p.isOnline()) {
                        p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>ᴘʟᴀᴄᴇʜᴏʟᴅᴇʀᴀᴘɪ ɪs ᴍɪssɪɴɢ. <white><click:open_url:'" + PAPI_URL + "'><underlined>ᴄʟɪᴄᴋ ʜᴇʀᴇ ᴛᴏ ᴅᴏᴡɴʟᴏᴀᴅ</underlined></click>"));
                    }
                }, 60L);
            }
            
            // Reads the flag set by the asynchronous check. If that check has not finished or has
            // failed, this is false and no notice is sent.
            if (plugin.getUpdateChecker().isUpdateAvailable()) {
                // 80 ticks places this notice after the missing-plugin one when both apply.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline()) {
                        p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <yellow>ᴀ ɴᴇᴡ ᴜᴘᴅᴀᴛᴇ ɪs ᴀᴠᴀɪʟᴀʙʟᴇ! <white><click:open_url:'https://modrinth.com/plugin/boardy'><underlined>ᴄʟɪᴄᴋ ʜᴇʀᴇ ᴛᴏ ᴅᴏᴡɴʟᴏᴀᴅ</underlined></click>"));
                    }
                }, 80L);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.getScoreboardManager().removePlayer(e.getPlayer());
        plugin.getMessagingManager().onPlayerQuit(e.getPlayer());
    }
}
