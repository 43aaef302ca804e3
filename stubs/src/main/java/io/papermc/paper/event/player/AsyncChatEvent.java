// Stand-in for Paper's chat event: the player's message and the renderer that makes each viewer's line.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncChatEvent extends Event {
    private final Player player;
    private final Component message;
    private ChatRenderer renderer = (source, displayName, message, viewer) ->
            Component.text("<").append(displayName).append(Component.text("> ")).append(message);

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component originalMessage() { return message; }
    public Component message() { return message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
}
