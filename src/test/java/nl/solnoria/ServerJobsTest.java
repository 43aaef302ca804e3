/*
 * Tests the plugin's server-side jobs: writing and merging configs at start-up, the sidebar and
 * tab at join with placeholders in small capitals, operator notices, cleanup on quit and disable,
 * the refresh timer, number display, and MiniFont conversion. What a player sees is read from the
 * server's show text and from the teams and objective on their scoreboard.
 */
package nl.solnoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.format.NamedTextColor;

import nl.solnoria.internal.update.MiniFont;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

class ServerJobsTest extends PluginHarness {

    @Test
    void j1StartWritesAndMergesConfigsAndChecksForUpdates() throws Exception {
        // messages.yml holds only an old prefix; start must keep that value and add the missing
        // keys.
        write("messages.yml", "prefix: '[old] '\n");
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // A handler on the plugin's logger collects records so the failed update check can be
        // awaited; the finally block removes it so later tests are unaffected.
        Logger.getLogger("Boardy").addHandler(handler);
        try {
            start();
            for (String name : List.of("config.yml", "scoreboard.yml", "tab.yml", "messages.yml")) {
                assertTrue(new File(plugin.getDataFolder(), name).isFile(), name);
            }
            assertEquals("[old] ", file("messages.yml").getString("prefix"));
            assertNotNull(file("messages.yml").getString("messaging.no-reply"));
            await(() -> logged.stream().anyMatch(m -> m.startsWith("Could not check for updates")));
        } finally {
            Logger.getLogger("Boardy").removeHandler(handler);
        }
    }

    @Test
    void j2JoinShowsSidebarAndTabWithPlaceholdersInMiniFont() throws Exception {
        write("scoreboard.yml", "title: '<bold>Top'\nlines:\n  - '<gray>Hello %player_name%'\n  - ''\n");
        start("PlaceholderAPI");
        Player steve = server.join("Steve", false);
        String shown = server.show(steve);
        // The empty second line comes out as one space after the two-space indent.
        assertTrue(shown.startsWith("sidebar: ᴛᴏᴘ\n  ʜᴇʟʟᴏ sᴛᴇᴠᴇ\n   \n"), shown);
        assertTrue(shown.contains("tab footer: \nᴡᴇʟᴄᴏᴍᴇ, sᴛᴇᴠᴇ"), shown);
        assertEquals(NamedTextColor.GRAY, steve.getScoreboard().getTeam("line_0").prefix().color());

        type(steve, "/boardy settings");
        // Slot 15 of the settings menu turns mini-font off, after which the line shows normal
        // letters.
        server.click(steve, 15);
        ticks(3);
        assertTrue(server.show(steve).contains("  Hello Steve\n"), server.show(steve));
    }

    @Test
    void j2OperatorsGetThePlaceholderApiAndUpdateNotices() throws Exception {
        start();
        // The private updateAvailable flag is set by reflection, so an update notice goes out with
        // no update server.
        Field available = plugin.getUpdateChecker().getClass().getDeclaredField("updateAvailable");
        available.setAccessible(true);
        available.set(plugin.getUpdateChecker(), true);
        Player op = server.join("Steve", true);
        Player player = server.join("Alex", false);
        // Operator notices wait for the 60th tick: nothing at 59, the PlaceholderAPI warning at 60
        // and the update notice 20 ticks later; the non-operator gets neither.
        ticks(59);
        assertTrue(op.getMessages().isEmpty());
        ticks(1);
        assertTrue(last(op).contains("ᴘʟᴀᴄᴇʜᴏʟᴅᴇʀᴀᴘɪ ɪs ᴍɪssɪɴɢ"));
        ticks(20);
        assertTrue(last(op).contains("ᴀ ɴᴇᴡ ᴜᴘᴅᴀᴛᴇ ɪs ᴀᴠᴀɪʟᴀʙʟᴇ"));
        assertTrue(player.getMessages().isEmpty());
    }

    @Test
    void j3QuitDropsBoardAndReplyPartner() throws Exception {
        start("PlaceholderAPI");
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        type(steve, "/msg Alex hi");
        // Quitting resets the quitter to the main scoreboard and forgets their reply partner, so
        // after rejoining /r has nobody.
        server.quit(alex);
        assertSame(Bukkit.getScoreboardManager().getMainScoreboard(), alex.getScoreboard());
        alex = server.join("Alex", false);
        type(alex, "/r back");
        assertTrue(last(alex).contains("ɴᴏʙᴏᴅʏ ᴛᴏ ʀᴇᴘʟʏ ᴛᴏ"), last(alex));
    }

    @Test
    void j4TimerResendsChangedLinesDropsRemovedOnesAndHidesNumbers() throws Exception {
        write("scoreboard.yml", "lines:\n  - 'Rank %vault_group%'\n  - 'two'\n  - 'three'\n");
        start("PlaceholderAPI");
        vault.put("Steve.group", "vip");
        Player steve = server.join("Steve", false);
        // The rank changes after join, and within 20 ticks the timer resends the line with the new
        // value.
        vault.put("Steve.group", "admin");
        ticks(20);
        assertTrue(server.show(steve).contains("  ʀᴀɴᴋ ᴀᴅᴍɪɴ\n"), server.show(steve));
        Objective sidebar = steve.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        // Numbers are hidden by default through the blank number format.
        assertSame(NumberFormat.blank(), sidebar.numberFormat());

        write("scoreboard.yml", "lines:\n  - 'one'\n");
        server.dispatch(server.getConsoleSender(), "boardy reload");
        ticks(1);
        // After a reload down to one line, one tick leaves a single entry, so the removed lines
        // are dropped.
        assertEquals(1, steve.getScoreboard().getEntries().size());

        type(steve, "/boardy numbers on");
        assertNotSame(NumberFormat.blank(), steve.getScoreboard().getObjective(DisplaySlot.SIDEBAR).numberFormat());
        // With numbers on, the line shows its score of 1.
        assertTrue(server.show(steve).contains("  ᴏɴᴇ  1"), server.show(steve));
    }

    @Test
    void j24DisableReturnsPlayersToTheMainScoreboard() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        // On join the player gets a board of their own, not the main scoreboard.
        assertNotSame(Bukkit.getScoreboardManager().getMainScoreboard(), steve.getScoreboard());
        server.disable();
        assertSame(Bukkit.getScoreboardManager().getMainScoreboard(), steve.getScoreboard());
    }

    @Test
    void miniFontConvertsLettersAndLeavesTagsWhole() {
        assertEquals("<gradient:#00C6FF:#0072FF>ʜɪ</gradient> ʙᴏʙ 42!", MiniFont.convert("<gradient:#00C6FF:#0072FF>Hi</gradient> Bob 42!"));
        // Letters inside a tag, such as a URL in a click tag, stay as they are.
        assertFalse(MiniFont.convert("<click:open_url:'https://x'>a</click>").contains("ʜᴛᴛᴘs"));
    }
}
