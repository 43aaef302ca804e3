/*
 * Handles player-to-player private messages for /msg and /r. handleMessage and handleReply check
 * input and find the target, then sendPrivateMessage formats both sides using texts from the
 * messages config, placeholders from the scoreboard manager and MiniMessage. Each delivered
 * message records the two players as each other's reply targets, and onPlayerQuit drops the
 * quitting player's own entry.
 */
package nl.solnoria.internal.manager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import nl.solnoria.Boardy;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MessageManager {
    private final Boardy plugin;
    /**
     * Maps a player's UUID to the UUID of the last player they messaged or were messaged by;
     * entries pointing at a player who has left stay until they are overwritten.
     */
    private final Map<UUID, UUID> replyTargets;
    private final MiniMessage miniMessage;

    public MessageManager(Boardy plugin) {
        this.replyTargets = new HashMap<>();
        this.miniMessage = MiniMessage.miniMessage();
        this.plugin = plugin;
    }

    public void onPlayerQuit(Player player) {
        this.replyTargets.remove(player.getUniqueId());
    }

    private void sendPrefixedMessage(CommandSender sender, String minimessage) {
        String prefix = plugin.getConfigManager().getMessagesConfig().getString("prefix", "");
        sender.sendMessage(miniMessage.deserialize(prefix + minimessage));
    }

    public boolean handleMessage(CommandSender sender, String[] args) {
        // The console and other non-player senders get false, so Bukkit shows the command's usage
        // text.
        if (!(sender instanceof Player player)) {
            return false;
        }

        if (args.length < 2) {
            sendPrefixedMessage(player, "<red>ᴜsᴀɢᴇ: /ᴍsɢ <ᴘʟᴀʏᴇʀ> <ᴍᴇssᴀɢᴇ>");
            return true;
        }

        // Looks up an online player by name; an offline or unknown name leads to player-not-found.
        Player target = Bukkit.getPlayer(args[0]);

        if (target == null) {
            sendPrefixedMessage(player, plugin.getConfigManager().getMessage("messaging.player-not-found"));
            return true;
        }

        if (target.equals(player)) {
            sendPrefixedMessage(player, plugin.getConfigManager().getMessage("messaging.cannot-msg-self"));
            return true;
        }

        // Everything after the name is the text, so the arguments Alex hi there send hi there.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        this.sendPrivateMessage(player, target, message);
        return true;
    }

    public boolean handleReply(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            return false;
        }

        if (args.length < 1) {
            sendPrefixedMessage(player, "<red>ᴜsᴀɢᴇ: /ʀ <ᴍᴇssᴀɢᴇ>");
            return true;
        }

        UUID targetUuid = replyTargets.get(player.getUniqueId());

        if (targetUuid == null) {
            sendPrefixedMessage(player, plugin.getConfigManager().getMessage("messaging.no-reply"));
            return true;
        }

        Player target = Bukkit.getPlayer(targetUuid);
        // The recorded partner may have gone offline since, so the UUID is looked up again.
        if (target == null) {
            sendPrefixedMessage(player, plugin.getConfigManager().getMessage("messaging.player-not-found"));
            return true;
        }

        // /r takes no target argument, so every argument is part of the text.
        String message = String.join(" ", args);
        this.sendPrivateMessage(player, target, message);
        return true;
    }

    private void sendPrivateMessage(Player sender, Player receiver, String message) {
        FileConfiguration msgConfig = plugin.getConfigManager().getMessagesConfig();
        String sentFormat = msgConfig.getString("messaging.sent", "ᴛᴏ %player_name% » %message%");
        String receivedFormat = msgConfig.getString("messaging.received", "ғʀᴏᴍ %player_name% » %message%");
        // Escaping first keeps a player's text from adding MiniMessage tags such as colours or
        // click actions.
        message = miniMessage.escapeTags(message);
        // %message% goes through the mini font with the rest of the format, so whatever it became is
        // what gets swapped out.
        String marker = plugin.getScoreboardManager().applyPlaceholders(sender, "%message%");
        // The sent line resolves placeholders against the receiver and the received line against
        // the sender; the text is put in only after placeholders are applied, so placeholder-like
        // words in it stay as typed.
        sender.sendMessage(miniMessage.deserialize(plugin.getScoreboardManager().applyPlaceholders(receiver, sentFormat).replace(marker, message)));
        receiver.sendMessage(miniMessage.deserialize(plugin.getScoreboardManager().applyPlaceholders(sender, receivedFormat).replace(marker, message)));
        // Both directions are recorded, so either player can answer with /r.
        replyTargets.put(sender.getUniqueId(), receiver.getUniqueId());
        replyTargets.put(receiver.getUniqueId(), sender.getUniqueId());
        receiver.playSound(receiver.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.5f, 1.5f);
    }
}
