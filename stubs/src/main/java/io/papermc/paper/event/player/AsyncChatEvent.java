// Stand-in for Paper's chat event: the player's message as typed and as listeners changed it, and the
// renderer that makes each viewer's line.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncChatEvent extends Event {
    private final Player player;
    private final Component originalMessage;
    private Component message;
    private ChatRenderer renderer = (source, displayName, message, viewer) ->
            Component.text("<").append(displayName).append(Component.text("> ")).append(message);

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.originalMessage = message;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component originalMessage() { return originalMessage; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
}
