/*
 * Tests the cloud config sync commands against a local sync server that the harness starts with
 * one account and a byte limit. Logging in with a token opens a confirm menu, where the player can
 * cancel, download or upload. Other tests cover logout, a toggle that pulls before enabling, the
 * storage report, refusals shown as HTTP errors, a watcher that pulls changes made on the server,
 * and a push after a tab.yml save. Most results arrive later, so the tests poll with await instead
 * of asserting right after typing.
 */
package nl.solnoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CloudSyncTest extends PluginHarness {
    static final String CONFIRM = "ʙᴏᴀʀᴅʏ » sʏɴᴄ ᴄᴏɴғɪʀᴍ";
    /**
     * A scoreboard.yml body whose title and single line show up on players once it is pulled.
     */
    static final String CLOUD_BOARD = "title: Cloud\nlines:\n  - 'from the cloud'\n";

    void login(Player player) throws InterruptedException {
        type(player, "/boardy database login secret");
        // The login answer arrives later, so the menu title is polled until it matches.
        await(() -> CONFIRM.equals(menu(player)));
    }

    @Test
    void j15LoginShowsTheLinkOpensTheConfirmMenuOrSaysWhatFailed() throws Exception {
        String url = startCloud(1 << 20);
        start();
        Player steve = server.join("Steve", false);
        useCloud(url, "", false);
        // Without a token, the command answers at once with a link line and does not connect.
        type(steve, "/boardy database login");
        assertTrue(last(steve).contains("ʟɪɴᴋ:"));
        type(steve, "/boardy database login wrong");
        awaitSaid(steve, "ғᴀɪʟᴇᴅ ᴛᴏ ᴄᴏɴɴᴇᴄᴛ: ɪɴᴠᴀʟɪᴅ ᴏʀ ᴇxᴘɪʀᴇᴅ ᴛᴏᴋᴇɴ!");
        login(steve);
        // Slot 13 of the confirm menu holds the account item; its lore lines are joined with bars
        // so the leading ones can be compared.
        String lore = steve.getOpenInventory().getTopInventory().getItem(13).getItemMeta().lore().stream()
                .map(Server::plain).collect(Collectors.joining("|"));
        assertTrue(lore.startsWith("ᴇᴍᴀɪʟ: owner@example.com|ᴜsᴇʀ: owner|"), lore);

        // An address with nothing listening gives a connection error instead of an HTTP refusal.
        useCloud("http://localhost:1", "", false);
        type(steve, "/boardy database login secret");
        awaitSaid(steve, "ᴄᴏɴɴᴇᴄᴛɪᴏɴ ᴇʀʀᴏʀ");
    }

    @Test
    void j16SyncConfirmMenuCancelsDownloadsAndUploads() throws Exception {
        String url = startCloud(1 << 20);
        start();
        Player steve = server.join("Steve", false);
        useCloud(url, "", false);
        cloud.files("secret").put("scoreboard.yml", CLOUD_BOARD);
        login(steve);
        // Slot 22 cancels the login, so config.yml keeps an empty token.
        server.click(steve, 22);
        assertTrue(last(steve).contains("ʟᴏɢɪɴ ᴀʙᴏʀᴛᴇᴅ!"));
        assertEquals("", file("config.yml").getString("database.token"));

        login(steve);
        // Clicking slot 0 and then slot 11 downloads; afterwards the token is saved, sync is
        // enabled and the pulled title is live.
        server.click(steve, 0);
        server.click(steve, 11);
        awaitSaid(steve, "sᴜᴄᴄᴇssғᴜʟʟʏ ᴅᴏᴡɴʟᴏᴀᴅᴇᴅ ᴀɴᴅ sʏɴᴄᴇᴅ ᴄʟᴏᴜᴅ ᴄᴏɴғɪɢs!");
        assertEquals("secret", file("config.yml").getString("database.token"));
        assertTrue(file("config.yml").getBoolean("database.enabled", false));
        assertEquals("Cloud", plugin.getConfigManager().getTitle());

        login(steve);
        // Slot 15 uploads, after which the cloud holds an exact copy of tab.yml and exactly four
        // files, matching the four configs written at start.
        server.click(steve, 15);
        awaitSaid(steve, "sᴜᴄᴄᴇssғᴜʟʟʏ ᴜᴘʟᴏᴀᴅᴇᴅ ʟᴏᴄᴀʟ ᴄᴏɴғɪɢs ᴛᴏ ᴄʟᴏᴜᴅ!");
        assertEquals(Files.readString(plugin.getDataFolder().toPath().resolve("tab.yml")), cloud.files("secret").get("tab.yml"));
        assertEquals(4, cloud.files("secret").size());
    }

    @Test
    void j17LogoutClearsTheTokenAndTurnsSyncOff() throws Exception {
        start();
        Player steve = server.join("Steve", false);
        useCloud("http://localhost:1", "secret", true);
        type(steve, "/boardy database logout");
        assertEquals("", file("config.yml").getString("database.token"));
        assertFalse(file("config.yml").getBoolean("database.enabled", true));
    }

    @Test
    void j18ToggleNeedsATokenPullsOrTurnsItselfOffAgain() throws Exception {
        String url = startCloud(1 << 20);
        start();
        Player steve = server.join("Steve", false);
        useCloud(url, "", false);
        type(steve, "/boardy database toggle");
        // With an empty token, the toggle refuses before contacting any server.
        assertTrue(last(steve).contains("ɴᴏ ᴛᴏᴋᴇɴ ᴄᴏɴғɪɢᴜʀᴇᴅ"));

        useCloud("http://localhost:1", "secret", false);
        type(steve, "/boardy database toggle");
        // A failed pull leaves sync disabled in config.yml.
        awaitSaid(steve, "ғᴀɪʟᴇᴅ ᴛᴏ ᴘᴜʟʟ");
        assertFalse(file("config.yml").getBoolean("database.enabled", true));

        useCloud(url, "secret", false);
        cloud.files("secret").put("scoreboard.yml", CLOUD_BOARD);
        type(steve, "/boardy database toggle");
        awaitSaid(steve, "sᴜᴄᴄᴇssғᴜʟʟʏ ᴘᴜʟʟᴇᴅ ᴀɴᴅ sʏɴᴄᴇᴅ ᴄʟᴏᴜᴅ ᴄᴏɴғɪɢs!");
        assertTrue(server.show(steve).startsWith("sidebar: ᴄʟᴏᴜᴅ\n  ғʀᴏᴍ ᴛʜᴇ ᴄʟᴏᴜᴅ"), server.show(steve));

        // A second toggle after a successful pull disables sync and saves that to config.yml.
        type(steve, "/boardy database toggle");
        assertTrue(last(steve).contains("ᴄʟᴏᴜᴅ ᴅᴀᴛᴀʙᴀsᴇ sʏɴᴄ ᴅɪsᴀʙʟᴇᴅ!"));
        assertFalse(file("config.yml").getBoolean("database.enabled", true));
    }

    @Test
    void j19StorageShowsUseAndLimit() throws Exception {
        String url = startCloud(1 << 20);
        start();
        Player steve = server.join("Steve", false);
        type(steve, "/boardy database storage");
        assertTrue(last(steve).contains("ɴᴏᴛ ʟᴏɢɢᴇᴅ ɪɴ."));
        useCloud(url, "secret", false);
        // The file is 1 << 18 bytes against a 1 << 20 limit: 262144 / 1048576 = 25.00%, shown as
        // 0.250 MB used of 1.0 MB.
        cloud.files("secret").put("tab.yml", "#".repeat(1 << 18));
        type(steve, "/boardy database storage");
        awaitSaid(steve, "» ᴜsᴀɢᴇ: 25.00%");
        assertTrue(said(steve).contains("» ᴜsᴇᴅ: 0.250 MB\n» ʟɪᴍɪᴛ: 1.0 MB\n"), said(steve));
    }

    @Test
    void syncServerRefusalsAsThePlayerSeesThem() throws Exception {
        // With a 100-byte limit the upload is too large, so the server answers 413 and stores
        // nothing; an unknown token gets 401 on the storage request.
        String url = startCloud(100);
        start();
        Player steve = server.join("Steve", false);
        useCloud(url, "expired", false);
        type(steve, "/boardy database storage");
        awaitSaid(steve, "ғᴀɪʟᴇᴅ ᴛᴏ ғᴇᴛᴄʜ sᴛᴏʀᴀɢᴇ sᴛᴀᴛᴜs: HTTP 401");
        useCloud(url, "", false);
        login(steve);
        server.click(steve, 15);
        awaitSaid(steve, "ғᴀɪʟᴇᴅ ᴛᴏ ᴜᴘʟᴏᴀᴅ: HTTP Status 413");
        assertTrue(cloud.files("secret").isEmpty());
    }

    @Test
    void j20WatcherPullsFilesChangedOnTheServerAndTellsOps() throws Exception {
        String url = startCloud(1 << 20);
        cloud.files("secret").put("scoreboard.yml", CLOUD_BOARD);
        write("config.yml", "database:\n  enabled: true\n  token: secret\n  url: '" + url + "'\n");
        start();
        // Because sync is enabled in config.yml before start, the cloud scoreboard is already
        // loaded when start returns.
        assertEquals("Cloud", plugin.getConfigManager().getTitle());
        Player op = server.join("Steve", true);
        awaitSaid(op, "Synced files from");
        op.getMessages().clear();
        // Changing the file on the server alone is enough: the plugin picks it up, reloads the
        // title and rebuilds the sidebar.
        cloud.files("secret").put("scoreboard.yml", "title: Changed\n");
        await(() -> "Changed".equals(plugin.getConfigManager().getTitle()));
        awaitSaid(op, "Synced files from");
        assertTrue(server.show(op).startsWith("sidebar: ᴄʜᴀɴɢᴇᴅ\n"), server.show(op));
        assertTrue(said(server.getConsoleSender()).contains("Synced files from"));
    }

    @Test
    void j21SavingTabYmlWithSyncOnPushesTheFiles() throws Exception {
        String url = startCloud(1 << 20);
        start();
        Player steve = server.join("Steve", false);
        useCloud(url, "secret", true);
        type(steve, "/boardy sort off");
        // String.valueOf turns a missing file into "null", so polling does not throw before the
        // push lands.
        await(() -> String.valueOf(cloud.files("secret").get("tab.yml")).contains("enabled: false"));
    }
}
