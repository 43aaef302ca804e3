/*
 * Base class for the plugin tests. start gives each test a fresh server over a temporary plugins
 * folder and loads the plugin from it. The helpers write and read its YAML files, point it at a
 * sync server, send chat or commands as players, and read messages back as plain text. await and
 * awaitSaid tick the server while polling, for results that arrive later.
 */
package nl.solnoria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import host.CloudServer;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Enables the plugin in the stand-in server, as the server does, and plays it as players and the console would. */
abstract class PluginHarness {
    /**
     * Values for vault placeholders, keyed by player name, a dot and the placeholder key (for
     * example "Name.group"); it is static and cleared on each start.
     */
    static final Map<String, String> vault = new ConcurrentHashMap<>();
    @TempDir
    Path plugins;
    Server server;
    Boardy plugin;
    CloudServer cloud;

    void start(String... enabledPlugins) throws Exception {
        vault.clear();
        // Registered on each start so %vault_<key>% resolves from the map; a key with no entry
        // gives null.
        PlaceholderAPI.register("vault", (player, key) -> vault.get(player.getName() + "." + key));
        server = new Server(null, enabledPlugins);
        plugin = (Boardy) server.load(plugins.toFile());
    }

    @AfterEach
    void stop() {
        // The null checks cover tests that never call start or startCloud.
        if (server != null) server.disable();
        if (cloud != null) cloud.stop();
    }

    /** Writes a file into the data folder, as an owner would before starting the server. */
    void write(String name, String text) throws Exception {
        Files.createDirectories(plugins.resolve("Boardy"));
        Files.writeString(plugins.resolve("Boardy").resolve(name), text);
    }

    FileConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }

    /** Starts the sync server stand-in, with the account "secret", and returns its address. */
    String startCloud(long limit) throws Exception {
        // Port 0 asks for any free port, which getPort then reports.
        cloud = new CloudServer(0, limit, Map.of("secret", "owner@example.com"));
        return "http://localhost:" + cloud.getPort();
    }

    void useCloud(String url, String token, boolean enabled) {
        plugin.getConfig().set("database.url", url);
        plugin.getConfig().set("database.token", token);
        plugin.getConfig().set("database.enabled", enabled);
        // set only changes the in-memory config; saveConfig writes it so that file(...) reads the
        // new values.
        plugin.saveConfig();
    }

    void type(Player player, String line) {
        // Lines go through the server's chat path, so a leading slash runs them as commands.
        server.chat(player, line);
    }

    static String said(CommandSender sender) {
        return sender.getMessages().stream().map(Server::plain).collect(Collectors.joining("\n"));
    }

    static String last(CommandSender sender) {
        // Throws if the sender has received no messages.
        return Server.plain(sender.getMessages().get(sender.getMessages().size() - 1));
    }

    static String menu(Player player) {
        return player.getOpenInventory() == null ? null : Server.plain(player.getOpenInventory().title());
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    /** Ticks the server until the condition holds, for at most about ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The 10 ms sleep lets background work progress between ticks; if the condition still
        // fails, the test fails with "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            server.tick();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    void awaitSaid(CommandSender sender, String text) throws InterruptedException {
        await(() -> said(sender).contains(text));
    }
}
