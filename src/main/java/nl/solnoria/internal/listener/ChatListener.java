/*
 * Reformats each chat message from a configurable MiniMessage template. Placeholders in the
 * template are resolved for the sender, and the player's own text is inserted afterward with its
 * tags escaped. The result is installed as the event's renderer.
 */
package nl.solnoria.internal.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import nl.solnoria.Boardy;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatListener implements Listener {
    private final Boardy plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public ChatListener(Boardy plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority runs this after lower-priority handlers, and cancelled events are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // When this setting is false, the event keeps its default rendering. A missing key counts
        // as enabled.
        if (!plugin.getConfig().getBoolean("settings.chat-formatting", true)) return;

        Player p = event.getPlayer();
        // Flattening the message to plain text drops any styling the player's message component
        // carried.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());

        String format = plugin.getConfigManager().getMessagesConfig().getString("chat.format", "<gray>%player_name%»%message%");
        
        // placeholders are resolved around a marker so the player's message itself is never expanded
        String marker = "%%CHAT_MSG%%";
        
        // Example: "<gray>%player_name%»%message%" becomes "<gray>%player_name%»%%CHAT_MSG%%",
        // then has the player's name filled in.
        String template = plugin.getScoreboardManager().applyPlaceholders(p, format.replace("%message%", marker));
        // The marker is sent through placeholder expansion too, so whatever form it takes there is
        // what gets located. If the format lacks %message%, no message text appears.
        String line = template.replace(plugin.getScoreboardManager().applyPlaceholders(p, marker), mm.escapeTags(message));

        // The line is built once and every viewer gets the same component.
        event.renderer((player, displayName, msg, viewer) -> mm.deserialize(line));
    }
}
