/*
 * Tests the /boardy command tree as players and the console use it. This covers the main and
 * settings menus, help, reload and version, settings given as arguments or toggled in the menu,
 * console refusals and tab completion. Menus are checked by inventory title, messages by their
 * plain text, and settings by re-reading the saved YAML files.
 */
package nl.solnoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginHarness {
    /**
     * Titles of the main and settings menus, in small capitals.
     */
    static final String MAIN = "ʙᴏᴀʀᴅʏ";
    static final String SETTINGS = "ʙᴏᴀʀᴅʏ » sᴇᴛᴛɪɴɢs";

    @Test
    void j9MainMenuOpensSettingsAndReloads() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        type(steve, "/boardy");
        assertEquals(MAIN, menu(steve));
        // Slot 11 of the main menu opens settings; slot 15 reloads and closes the menu.
        server.click(steve, 11);
        assertEquals(SETTINGS, menu(steve));
        type(steve, "/boardy");
        server.click(steve, 15);
        assertNull(menu(steve));
        assertTrue(last(steve).endsWith("ᴄᴏɴғɪɢᴜʀᴀᴛɪᴏɴs ʀᴇʟᴏᴀᴅᴇᴅ!"));
    }

    @Test
    void j10HelpForHelpAndUnknownSubcommands() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        type(steve, "/boardy help");
        assertTrue(said(steve).contains("ʜᴇʟᴘ ᴍᴇɴᴜ\n\n» /boardy\n» /boardy reload"), said(steve));
        steve.getMessages().clear();
        type(steve, "/boardy nonsense");
        // An unknown subcommand prints the help list, which includes the usage for settings sort.
        assertTrue(said(steve).contains("/boardy settings sort <on/off>"));
    }

    @Test
    void j11ReloadRereadsConfigsRebuildsBoardsAndShowsABossBar() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        // The file changes on disk, and only the reload makes the sidebar show it.
        write("scoreboard.yml", "title: 'New title'\nlines:\n  - 'one'\n");
        type(steve, "/boardy reload");
        assertTrue(last(steve).endsWith("ᴄᴏɴғɪɢᴜʀᴀᴛɪᴏɴs ʀᴇʟᴏᴀᴅᴇᴅ!"));
        assertTrue(server.show(steve).startsWith("sidebar: ɴᴇᴡ ᴛɪᴛʟᴇ\n  ᴏɴᴇ\n"), server.show(steve));
        assertTrue(steve.getSounds().contains(Sound.ENTITY_PLAYER_LEVELUP));
        // The reload boss bar is full (1.0) after ten ticks and gone five ticks later.
        var bar = steve.getBossBars().iterator().next();
        ticks(10);
        assertEquals(1.0f, bar.progress());
        ticks(5);
        assertTrue(steve.getBossBars().isEmpty());
    }

    @Test
    void j12VersionWithNoUpdateServerSaysUnknown() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        type(steve, "/boardy version");
        assertTrue(last(steve).endsWith("ᴄʜᴇᴄᴋɪɴɢ ғᴏʀ ᴜᴘᴅᴀᴛᴇs..."));
        // With no update server reachable, the latest version reads Unknown while the current
        // version is still reported.
        awaitSaid(steve, "ʟᴀᴛᴇsᴛ ᴠᴇʀsɪᴏɴ: Unknown");
        assertTrue(said(steve).contains("ᴄᴏᴜʟᴅ ɴᴏᴛ ᴄʜᴇᴄᴋ ғᴏʀ ᴜᴘᴅᴀᴛᴇs.\n» ᴄᴜʀʀᴇɴᴛ ᴠᴇʀsɪᴏɴ: 1.0.0"), said(steve));
    }

    @Test
    void j13SettingsCommandSavesRefreshesAndConfirms() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        type(steve, "/boardy settings scoreboard off");
        assertFalse(file("config.yml").getBoolean("settings.scoreboard", true));
        // Turning the scoreboard off hands the player back to the server's main scoreboard.
        assertSame(Bukkit.getScoreboardManager().getMainScoreboard(), steve.getScoreboard());
        assertTrue(last(steve).endsWith("sᴄᴏʀᴇʙᴏᴀʀᴅ » ᴅɪsᴀʙʟᴇᴅ"), last(steve));
        // The top-level sort command writes sorting.enabled in tab.yml, not in config.yml.
        type(steve, "/boardy sort false");
        assertFalse(file("tab.yml").getBoolean("sorting.enabled", true));
        type(steve, "/boardy settings");
        assertEquals(SETTINGS, menu(steve));
    }

    @Test
    void settingValuesAcceptedAndRefused() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        // Spellings are accepted regardless of case; the getBoolean default is the opposite value,
        // so a missing key fails the check.
        for (Map.Entry<String, Boolean> value : Map.of("on", true, "TRUE", true, "enable", true,
                "off", false, "false", false, "Disable", false).entrySet()) {
            type(steve, "/boardy chat " + value.getKey());
            assertEquals(value.getValue(), plugin.getConfig().getBoolean("settings.chat-formatting", !value.getValue()), value.getKey());
        }
        // "yes" is refused: the value stays true and the reply ends with the usage list.
        type(steve, "/boardy settings tab yes");
        assertTrue(plugin.getConfig().getBoolean("settings.tab", false));
        assertTrue(said(steve).endsWith("» /boardy settings sort <on/off>\n"));
    }

    @Test
    void j14SettingsMenuTogglesEachSettingAndGoesBack() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        Map<Integer, String> toggles = Map.of(10, "settings.scoreboard", 11, "settings.tab", 12, "settings.chat-formatting",
                14, "settings.show-numbers", 15, "settings.mini-font");
        for (Map.Entry<Integer, String> toggle : toggles.entrySet()) {
            // The fallback, used only if the key is absent, is off for show-numbers and on for the
            // other settings.
            boolean before = plugin.getConfig().getBoolean(toggle.getValue(), !toggle.getValue().endsWith("numbers"));
            type(steve, "/boardy settings");
            server.click(steve, toggle.getKey());
            // Each click must flip the saved value within three ticks and leave the settings menu
            // open again.
            ticks(3);
            assertEquals(!before, file("config.yml").getBoolean(toggle.getValue(), before), toggle.getValue());
            assertEquals(SETTINGS, menu(steve));
        }
        // Slot 16 toggles tab sorting, which is saved in tab.yml; slot 22 goes back to the main
        // menu.
        server.click(steve, 16);
        ticks(3);
        assertFalse(file("tab.yml").getBoolean("sorting.enabled", true));
        server.click(steve, 22);
        assertEquals(MAIN, menu(steve));
    }

    @Test
    void j22ConsoleGetsPlayerOnlyForAllButReload() throws Exception {
        start();
        CommandSender console = server.getConsoleSender();
        for (String line : List.of("boardy", "boardy settings", "boardy database login x")) {
            server.dispatch(console, line);
            // Every player-only command gives the console the same refusal; reload alone works.
            assertTrue(last(console).endsWith("ᴛʜɪs ᴄᴏᴍᴍᴀɴᴅ ᴄᴀɴ ᴏɴʟʏ ʙᴇ ᴜsᴇᴅ ʙʏ ᴘʟᴀʏᴇʀs."), line);
        }
        server.dispatch(console, "boardy reload");
        assertTrue(last(console).endsWith("ᴄᴏɴғɪɢᴜʀᴀᴛɪᴏɴs ʀᴇʟᴏᴀᴅᴇᴅ!"));
    }

    @Test
    void j23TabCompletion() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        server.join("Alex", false);
        assertEquals(List.of("help", "reload", "settings", "version", "database"), server.complete(steve, "/boardy "));
        assertEquals(List.of("scoreboard", "sort"), server.complete(steve, "/boardy settings s"));
        assertEquals(List.of("on", "off"), server.complete(steve, "/boardy settings tab "));
        // Completions are filtered by the typed prefix, so "of" leaves only off.
        assertEquals(List.of("off"), server.complete(steve, "/boardy numbers of"));
        assertEquals(List.of("login", "logout"), server.complete(steve, "/boardy database lo"));
        assertEquals(List.of("Alex"), server.complete(steve, "/msg a"));
        // /r completes to nothing, even with another player online.
        assertEquals(List.of(), server.complete(steve, "/r "));
    }
}
