/*
 * Tests chat formatting and private messages with PlaceholderAPI enabled. Chat lines go through
 * the plugin's format with the name in small capitals, /msg sends a line to each side plus a bell,
 * and /r answers the last partner. Each test joins players, types lines and reads the last message
 * each sender got.
 */
package nl.solnoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class ChatAndMessagesTest extends PluginHarness {

    /** Another plug-in's filter, which changes the message before the chat format is applied. */
    public static class Censor implements Listener {
        /**
         * LOWEST priority runs before the plugin's chat handling, so the expected output shows the
         * censored text inside the format.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncChatEvent event) {
            event.message(Component.text(Server.plain(event.message()).replace("darn", "****")));
        }
    }

    @Test
    void j6ChatIsFormattedWithThePlayersTagsShownAsText() throws Exception {
        start("PlaceholderAPI");
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        // The typed tag and placeholder come out literally, so chat content is neither parsed as
        // MiniMessage nor resolved; only the name turns into small capitals.
        type(steve, "hi <red>%player_name%");
        assertEquals("sᴛᴇᴠᴇ » hi <red>%player_name%", last(alex));
        assertEquals("sᴛᴇᴠᴇ » hi <red>%player_name%", last(server.getConsoleSender()));
        server.getPluginManager().registerEvents(new Censor(), plugin);
        type(steve, "darn it");
        assertEquals("sᴛᴇᴠᴇ » **** it", last(alex));

        type(steve, "/boardy chat off");
        // With formatting off, the line falls back to the server's default angle-bracket form.
        type(steve, "plain");
        assertEquals("<Steve> plain", last(alex));
    }

    @Test
    void j7MsgSendsBothLinesAndABell() throws Exception {
        start("PlaceholderAPI");
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        type(steve, "/msg alex hey <b>you");
        assertEquals("ᴛᴏ ᴀʟᴇx » hey <b>you", last(steve));
        assertEquals("ғʀᴏᴍ sᴛᴇᴠᴇ » hey <b>you", last(alex));
        // The bell must be the recipient's most recent sound.
        assertEquals(Sound.BLOCK_NOTE_BLOCK_BELL, alex.getSounds().get(alex.getSounds().size() - 1));
    }

    @Test
    void j7MsgErrorsAndConsoleUsage() throws Exception {
        start("PlaceholderAPI");
        Player steve = server.join("Steve", false);
        type(steve, "/msg Alex");
        assertTrue(last(steve).endsWith("ᴜsᴀɢᴇ: /ᴍsɢ <ᴘʟᴀʏᴇʀ> <ᴍᴇssᴀɢᴇ>"));
        type(steve, "/msg Bob hi");
        assertTrue(last(steve).endsWith("ᴛʜᴀᴛ ᴘʟᴀʏᴇʀ ɪs ɴᴏᴛ ᴏɴʟɪɴᴇ!"));
        type(steve, "/msg Steve hi");
        assertTrue(last(steve).endsWith("ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴍᴇssᴀɢᴇ ʏᴏᴜʀsᴇʟғ!"));
        // The console gets a plain usage line, while a player's usage line ends in small capitals
        // after some leading text.
        server.dispatch(server.getConsoleSender(), "msg Steve hi");
        assertEquals("/msg <player> <message>", last(server.getConsoleSender()));
    }

    @Test
    void j8ReplyGoesToTheLastPartner() throws Exception {
        start("PlaceholderAPI");
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        type(alex, "/r hello");
        assertTrue(last(alex).endsWith("ʏᴏᴜ ʜᴀᴠᴇ ɴᴏʙᴏᴅʏ ᴛᴏ ʀᴇᴘʟʏ ᴛᴏ!"));
        type(alex, "/r");
        assertTrue(last(alex).endsWith("ᴜsᴀɢᴇ: /ʀ <ᴍᴇssᴀɢᴇ>"));
        type(steve, "/msg Alex hi");
        type(alex, "/reply back at you");
        assertEquals("ғʀᴏᴍ ᴀʟᴇx » back at you", last(steve));
        // The sender still remembers the partner who quit, so /r reports them offline instead of
        // saying there is nobody to reply to.
        server.quit(alex);
        type(steve, "/r still there?");
        assertTrue(last(steve).endsWith("ᴛʜᴀᴛ ᴘʟᴀʏᴇʀ ɪs ɴᴏᴛ ᴏɴʟɪɴᴇ!"));
    }
}
