/*
 * Routes the plugin's main command and the msg and reply commands, and supplies their tab
 * completion. onCommand passes msg and reply to the messaging manager, lets non-player senders
 * only reload, and sends players to the menus or to subcommands for help, reload, version lookup,
 * setting toggles and cloud database actions. A setting toggle writes one boolean to the main or
 * tab config, saves it, and rebuilds every online player's scoreboard when the setting affects it.
 * Network work runs off the main thread, and results come back through the Bukkit scheduler before
 * players are messaged or the GUI is touched. performReload is the shared reload path: the reload
 * command and database toggling both use it, and it starts a BossBarProgressTask that receives
 * this manager.
 */
package nl.solnoria.internal.manager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.minimessage.MiniMessage;

import nl.solnoria.Boardy;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves as both executor and tab completer for every command it is registered on, so
 * both entry points branch on the command's name.
 */
public class CommandManager implements CommandExecutor, TabCompleter {

    /**
     * The owning plugin; every config, scoreboard, GUI and scheduler lookup goes through it.
     */
    final Boardy plugin;
    /**
     * A single MiniMessage parser is reused for all message deserialization in this class.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();

    public CommandManager(Boardy plugin) {
        this.plugin = plugin;
    }

    /**
     * Prepends the messages config's "prefix" entry to the message before parsing, falling back to
     * an empty prefix when the entry is missing.
     */
    private void send(CommandSender sender, String message) {
        String prefix = plugin.getConfigManager().getMessagesConfig().getString("prefix", "");
        sender.sendMessage(mm.deserialize(prefix + message));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String alias, String[] args) {
        // The name is lowercased so that command-name comparisons ignore case.
        String name = cmd.getName().toLowerCase();

        // msg and reply are handled before the player check, so the messaging manager decides for
        // itself whether console senders may use them.
        if (name.equals("msg")) return plugin.getMessagingManager().handleMessage(sender, args);
        if (name.equals("reply")) return plugin.getMessagingManager().handleReply(sender, args);

        // A non-player sender can only run reload; every other argument list gets the player-only
        // message.
        if (!(sender instanceof Player p)) {
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                performReload(sender);
                return true;
            }
            sender.sendMessage(mm.deserialize(plugin.getConfigManager().getMessage("player-only")));
            return true;
        }

        // A bare command with no arguments opens the main GUI menu.
        if (args.length == 0) { plugin.getGuiManager().openMainMenu(p); return true; }

        switch (args[0].toLowerCase()) {
            case "help" -> sendHelp(p);
            case "reload" -> performReload(p);
            case "version" -> checkVersion(p);
            case "database" -> handleDatabaseCommand(p, args);
            // The full form needs three arguments, e.g. "/boardy settings tab off". With fewer
            // arguments or an unknown category, the settings GUI opens instead.
            case "settings" -> {
                if (args.length >= 3) {
                    switch (args[1].toLowerCase()) {
                        case "scoreboard" -> applySetting(p, "settings.scoreboard", args[2], "sᴄᴏʀᴇʙᴏᴀʀᴅ");
                        case "tab" -> applySetting(p, "settings.tab", args[2], "ᴛᴀʙʟɪsᴛ");
                        case "numbers" -> applySetting(p, "settings.show-numbers", args[2], "sᴄᴏʀᴇʙᴏᴀʀᴅ ɴᴜᴍʙᴇʀs");
                        case "chat" -> applySetting(p, "settings.chat-formatting", args[2], "ᴄʜᴀᴛ ғᴏʀᴍᴀᴛᴛɪɴɢ");
                        case "sort" -> applySetting(p, "tab.sorting.enabled", args[2], "ᴛᴀʙ sᴏʀᴛɪɴɢ");
                        default -> plugin.getGuiManager().openSettingsMenu(p);
                    }
                } else {
                    plugin.getGuiManager().openSettingsMenu(p);
                }
            }
            // Shortcut form without the "settings" word, e.g. "/boardy tab off", where args[1]
            // carries the value.
            case "scoreboard", "tab", "numbers", "chat", "sort" -> {
                if (args.length >= 2) {
                    String key = args[0].toLowerCase();
                    // These start empty only to satisfy definite assignment, because the outer
                    // case label already guarantees that one inner case matches.
                    String path = "";
                    String label = "";
                    switch (key) {
                        case "scoreboard" -> { path = "settings.scoreboard"; label = "sᴄᴏʀᴇʙᴏᴀʀᴅ"; }
                        case "tab" -> { path = "settings.tab"; label = "ᴛᴀʙʟɪsᴛ"; }
                        case "numbers" -> { path = "settings.show-numbers"; label = "sᴄᴏʀᴇʙᴏᴀʀᴅ ɴᴜᴍʙᴇʀs"; }
                        case "chat" -> { path = "settings.chat-formatting"; label = "ᴄʜᴀᴛ ғᴏʀᴍᴀᴛᴛɪɴɢ"; }
                        case "sort" -> { path = "tab.sorting.enabled"; label = "ᴛᴀʙ sᴏʀᴛɪɴɢ"; }
                    }
                    applySetting(p, path, args[1], label);
                } else {
                    plugin.getGuiManager().openSettingsMenu(p);
                }
            }
            default -> sendHelp(p);
        }
        return true;
    }

    /**
     * Accepts on/true/enable and off/false/disable in any case. Any other value shows the help
     * list and returns before anything is written or saved.
     */
    private void applySetting(Player p, String path, String val, String label) {
        boolean enabled;
        String lowVal = val.toLowerCase();
        if (lowVal.equals("on") || lowVal.equals("true") || lowVal.equals("enable")) {
            enabled = true;
        } else if (lowVal.equals("off") || lowVal.equals("false") || lowVal.equals("disable")) {
            enabled = false;
        } else {
            sendHelp(p);
            return;
        }

        // Tab sorting lives in the tab config, everything else in the main config
        if (path.startsWith("tab.sorting")) {
            // The "tab." prefix is dropped because the tab config has its own root, so the path
            // tab.sorting.enabled is stored as sorting.enabled there.
            plugin.getConfigManager().getTabConfig().set("sorting.enabled", enabled);
            plugin.getConfigManager().saveTabConfig();
        } else {
            plugin.getConfig().set(path, enabled);
            plugin.saveConfig();
        }

        // Substring checks pick which toggles need a scoreboard rebuild: "settings.scoreboard",
        // "settings.show-numbers" (matched by "numbers") and "tab.sorting.enabled" (matched by
        // "sorting"). The tab and chat toggles skip the rebuild. clearAll runs before each player
        // is set up again.
        if (path.contains("scoreboard") || path.contains("numbers") || path.contains("sorting")) {
            plugin.getScoreboardManager().clearAll();
            for (Player online : Bukkit.getOnlinePlayers()) plugin.getScoreboardManager().setupPlayer(online);
        }

        // The colour tag and word are substituted into the configured template at %state%, and the
        // label is substituted at %setting%.
        String state = enabled ? "<green>ᴇɴᴀʙʟᴇᴅ" : "<red>ᴅɪsᴀʙʟᴇᴅ";
        p.sendMessage(mm.deserialize(plugin.getConfigManager().getMessage("settings-updated")
                .replace("%setting%", label).replace("%state%", state)));
    }

    /**
     * The "checking" message is sent at once. The HTTP lookup then runs through
     * CompletableFuture.runAsync on its default pool, and every outcome is posted back to the main
     * thread with runTask.
     */
    private void checkVersion(CommandSender sender) {
        sender.sendMessage(mm.deserialize(plugin.getConfigManager().getMessage("version-checking")));
        CompletableFuture.runAsync(() -> {
            try {
                HttpClient client = HttpClient.newHttpClient();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create("https://api.modrinth.com/v2/project/boardy/version"))
                        .header("User-Agent", "Boardy-Plugin/1.0 (example-author)").build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    String body = response.body();
                    // The first version_number value found in the raw response body is taken as
                    // the latest version. With no match the value is "Unknown", which later
                    // suppresses the comparison.
                    Matcher matcher = Pattern.compile("\"version_number\":\"([^\"]+)\"").matcher(body);
                    String latestVersion = matcher.find() ? matcher.group(1) : "Unknown";
                    // The running version comes from the plugin's description file.
                    String currentVersion = plugin.getDescription().getVersion();
                    Bukkit.getScheduler().runTask(plugin, () -> sendVersionInfo(sender, currentVersion, latestVersion));
                } else {
                    // A non-200 status shows the error message and then the info lines with
                    // "Unknown" as the latest version.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sender.sendMessage(mm.deserialize(plugin.getConfigManager().getMessage("version-error")));
                        sendVersionInfo(sender, plugin.getDescription().getVersion(), "Unknown");
                    });
                }
            } catch (Exception e) {
                // Any exception during the request, such as a connection failure, takes the same
                // fallback as a bad status.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(mm.deserialize(plugin.getConfigManager().getMessage("version-error")));
                    sendVersionInfo(sender, plugin.getDescription().getVersion(), "Unknown");
                });
            }
        });
    }

    /**
     * Prints each configured version-info line with %version% and %latest% filled in. When the
     * latest version is known, it compares the two with a case-insensitive string match, so any
     * textual difference produces the update notice and the clickable download line.
     */
    private void sendVersionInfo(CommandSender sender, String version, String latestVersion) {
        List<String> info = plugin.getConfigManager().getMessagesConfig().getStringList("general.version-info");
        for (String line : info) sender.sendMessage(mm.deserialize(line.replace("%version%", version).replace("%latest%", latestVersion)));
        if (!latestVersion.equals("Unknown")) {
            if (version.equalsIgnoreCase(latestVersion))
                sender.sendMessage(mm.deserialize(plugin.getConfigManager().getMessage("version-latest").replace("%version%", version)));
            else {
                sender.sendMessage(mm.deserialize(plugin.getConfigManager().getMessage("version-new")
                        .replace("%version%", version).replace("%latest%", latestVersion)));
                sender.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <white><click:open_url:'https://modrinth.com/plugin/boardy'><underlined>ᴄʟɪᴄᴋ ʜᴇʀᴇ ᴛᴏ ᴅᴏᴡɴʟᴏᴀᴅ</underlined></click>"));
            }
        }
    }

    /**
     * Dispatches the login, logout, toggle and storage actions. With no action given, it prints
     * usage and stops.
     */
    private void handleDatabaseCommand(Player p, String[] args) {
        if (args.length < 2) {
            p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>ᴜsᴀɢᴇ: <white>/boardy database [login/logout/storage/toggle]"));
            return;
        }

        String action = args[1].toLowerCase();

        // Login without a token shows the sign-in link and the expected syntax instead of
        // contacting the server.
        if (action.equals("login")) {
            if (args.length < 3) {
                p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>ʟɪɴᴋ: <white><click:open_url:'https://sync.example'><underlined>https://sync.example</underlined></click> <gray>(ᴜsᴇ: /boardy database login <ᴛᴏᴋᴇɴ>)"));
                return;
            }
            String token = args[2];
            p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>ᴄᴏɴɴᴇᴄᴛɪɴɢ ᴛᴏ ᴄʟᴏᴜᴅ ᴅᴀᴛᴀʙᴀsᴇ..."));
            // The API base URL comes from config, with a built-in default when database.url is
            // absent.
            String apiUrl = plugin.getConfig().getString("database.url", "https://sync.example");

            // The token check runs on a Bukkit async task with a 3-second connect timeout and a
            // 4-second request timeout, so a slow server delays only this task.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    HttpClient client = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(3)).build();
                    // The token is URL-encoded so that characters such as & or = inside it cannot
                    // break the query string.
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(apiUrl + "/api/user/me?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)))
                            .header("User-Agent", "Boardy-Plugin/1.0")
                            .timeout(java.time.Duration.ofSeconds(4))
                            .GET().build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    if (response.statusCode() == 200) {
                        // The email is parsed out of the response and becomes "Unknown" if absent.
                        // Player, email and token are handed to the GUI manager on the main
                        // thread, and this method does not save the token.
                        String email = parseStringField(response.body(), "email");
                        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getGuiManager().startPendingSync(p, email, token));
                    } else {
                        // Any status other than 200 is reported as an invalid or expired token.
                        plugin.getServer().getScheduler().runTask(plugin, () -> p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <#ff3b30>ғᴀɪʟᴇᴅ ᴛᴏ ᴄᴏɴɴᴇᴄᴛ: ɪɴᴠᴀʟɪᴅ ᴏʀ ᴇxᴘɪʀᴇᴅ ᴛᴏᴋᴇɴ!")));
                    }
                } catch (Exception e) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <#ff3b30>ᴄᴏɴɴᴇᴄᴛɪᴏɴ ᴇʀʀᴏʀ: " + e.getMessage())));
                }
            });

        } else if (action.equals("logout")) {
            // Logout clears the stored token, disables sync, saves, and reloads only the config
            // manager. Scoreboards are not rebuilt here, unlike in performReload.
            plugin.getConfig().set("database.token", "");
            plugin.getConfig().set("database.enabled", false);
            plugin.saveConfig();
            plugin.getConfigManager().reload();
            p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>ʟᴏɢɢᴇᴅ ᴏᴜᴛ ғʀᴏᴍ ᴄʟᴏᴜᴅ ᴅᴀᴛᴀʙᴀsᴇ. ᴜsɪɴɢ ʟᴏᴄᴀʟ ᴄᴏɴғɪɢs ɴᴏᴡ."));

        } else if (action.equals("toggle")) {
            // Flips database.enabled, and a missing key counts as disabled, so the first toggle
            // tries to enable sync.
            boolean currentlyDisabled = !plugin.getConfig().getBoolean("database.enabled", false);

            if (currentlyDisabled) {
                String token = plugin.getConfig().getString("database.token");
                // Enabling requires a non-empty stored token. Without one, nothing changes.
                if (token == null || token.isEmpty()) {
                    p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <red>ɴᴏ ᴛᴏᴋᴇɴ ᴄᴏɴғɪɢᴜʀᴇᴅ. ᴘʟᴇᴀsᴇ ʟᴏɢɪɴ ғɪʀsᴛ!"));
                    return;
                }
                // The enabled flag is saved before the pull, so the reload that follows sees sync
                // as enabled.
                plugin.getConfig().set("database.enabled", true);
                plugin.saveConfig();
                p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <green>ᴄʟᴏᴜᴅ ᴅᴀᴛᴀʙᴀsᴇ sʏɴᴄ ᴇɴᴀʙʟᴇᴅ! <gray>ᴘᴜʟʟɪɴɢ ʟᴀᴛᴇsᴛ ᴄᴏɴғɪɢᴜʀᴀᴛɪᴏɴs..."));

                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        // The cloud pull runs on the async thread. Only after it returns without
                        // throwing does the main thread reload and confirm.
                        plugin.getConfigManager().pullFromCloud();
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            performReload(p);
                            p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <green>sᴜᴄᴄᴇssғᴜʟʟʏ ᴘᴜʟʟᴇᴅ ᴀɴᴅ sʏɴᴄᴇᴅ ᴄʟᴏᴜᴅ ᴄᴏɴғɪɢs!"));
                        });
                    } catch (Exception ex) {
                        // If the pull throws, the flag is set back to false and saved, and the
                        // reload then uses the local configs before the error is shown.
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            plugin.getConfig().set("database.enabled", false);
                            plugin.saveConfig();
                            performReload(p);
                            p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <red>ғᴀɪʟᴇᴅ ᴛᴏ ᴘᴜʟʟ: " + ex.getMessage()));
                        });
                    }
                });
            } else {
                // Disabling needs no network call; it saves the flag and reloads at once.
                plugin.getConfig().set("database.enabled", false);
                plugin.saveConfig();
                performReload(p);
                p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <yellow>ᴄʟᴏᴜᴅ ᴅᴀᴛᴀʙᴀsᴇ sʏɴᴄ ᴅɪsᴀʙʟᴇᴅ! <gray>(ᴜsɪɴɢ ʟᴏᴄᴀʟ ᴄᴏɴғɪɢs)"));
            }

        } else if (action.equals("storage")) {
            // Storage status needs a stored token and uses the same endpoint and timeouts as
            // login.
            String token = plugin.getConfig().getString("database.token");
            if (token == null || token.isEmpty()) {
                p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <red>ɴᴏᴛ ʟᴏɢɢᴇᴅ ɪɴ. ʀᴜɴ <white>/boardy database login <token>"));
                return;
            }

            p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>ғᴇᴛᴄʜɪɴɢ sᴛᴏʀᴀɢᴇ sᴛᴀᴛᴜs..."));
            String apiUrl = plugin.getConfig().getString("database.url", "https://sync.example");

            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    HttpClient client = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(3)).build();
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(apiUrl + "/api/user/me?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)))
                            .header("User-Agent", "Boardy-Plugin/1.0")
                            .timeout(java.time.Duration.ofSeconds(4))
                            .GET().build();

                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    if (response.statusCode() == 200) {
                        String body = response.body();
                        // Both fields are read as whole numbers and divided by 1024 twice. For
                        // example, 5242880 becomes 5.000 MB. A missing field reads as 0.
                        long storageUsed = parseLongField(body, "storageUsed");
                        long storageLimit = parseLongField(body, "storageLimit");

                        double usedMB = storageUsed / (1024.0 * 1024.0);
                        double limitMB = storageLimit / (1024.0 * 1024.0);

                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            p.sendMessage(mm.deserialize(""));
                            p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>| <gray>ᴄʟᴏᴜᴅ sᴛᴏʀᴀɢᴇ sᴛᴀᴛᴜs"));
                            p.sendMessage(mm.deserialize(""));
                            p.sendMessage(mm.deserialize("<dark_gray>» <gray>ᴜsᴇᴅ: <white>" + String.format("%.3f", usedMB) + " MB"));
                            p.sendMessage(mm.deserialize("<dark_gray>» <gray>ʟɪᴍɪᴛ: <white>" + String.format("%.1f", limitMB) + " MB"));
                            // The percentage is used divided by limit, times 100. For example,
                            // 1048576 of 10485760 prints 10.00%.
                            p.sendMessage(mm.deserialize("<dark_gray>» <gray>ᴜsᴀɢᴇ: <white>" + String.format("%.2f", ((double) storageUsed / storageLimit) * 100.0) + "%"));
                            p.sendMessage(mm.deserialize(""));
                        });
                    } else {
                        // A non-200 status is thrown so that the shared catch reports it, e.g. as
                        // "HTTP 401".
                        throw new Exception("HTTP " + response.statusCode());
                    }
                } catch (Exception e) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <red>ғᴀɪʟᴇᴅ ᴛᴏ ғᴇᴛᴄʜ sᴛᴏʀᴀɢᴇ sᴛᴀᴛᴜs: " + e.getMessage())));
                }
            });
        } else {
            p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <red>ᴜɴᴋɴᴏᴡɴ sᴜʙᴄᴏᴍᴍᴀɴᴅ. ᴜsᴇ login/logout/storage/toggle."));
        }
    }

    private String parseStringField(String json, String key) {
        String searchString = "\"" + key + "\":\"";
        int startIndex = json.indexOf(searchString);
        if (startIndex == -1) return "Unknown";
        startIndex += searchString.length();
        int endIndex = json.indexOf("\"", startIndex);
        if (endIndex == -1) return "Unknown";
        return json.substring(startIndex, endIndex);
    }

    /**
     * Reads the run of digits and dots after "key": and parses it as a long. For example,
     * "storageUsed":2048, gives 2048. A missing key returns 0, and so does a run that
     * Long.parseLong rejects, such as 12.5, an empty run, or a leading minus sign.
     */
    private long parseLongField(String json, String key) {
        String searchString = "\"" + key + "\":";
        int startIndex = json.indexOf(searchString);
        if (startIndex == -1) return 0;
        startIndex += searchString.length();
        int endIndex = startIndex;
        while (endIndex < json.length() && (Character.isDigit(json.charAt(endIndex)) || json.charAt(endIndex) == '.')) {
            endIndex++;
        }
        try {
            return Long.parseLong(json.substring(startIndex, endIndex));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reloads configs first so that scoreboards are rebuilt from the new values, then clears all
     * scoreboards and sets each online player up again.
     */
    public void performReload(CommandSender sender) {
        plugin.getConfigManager().reload();
        plugin.getScoreboardManager().clearAll();
        for (Player online : Bukkit.getOnlinePlayers()) plugin.getScoreboardManager().setupPlayer(online);

        sender.sendMessage(mm.deserialize(plugin.getConfigManager().getMessage("reload")));
        // Only a player sender hears the level-up sound; console gets the message alone.
        if (sender instanceof Player p) p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);

        // Every online player is shown one shared boss bar that starts at progress 0.
        // BossBarProgressTask then runs every tick with no initial delay, holding this manager and
        // the bar.
        BossBar bossBar = BossBar.bossBar(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>| <white>ʀᴇʟᴏᴀᴅɪɴɢ..."), 0.0f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
        for (Player online : Bukkit.getOnlinePlayers()) online.showBossBar(bossBar);
        new BossBarProgressTask(this, bossBar).runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Each entry is clickable. /boardy and version run immediately, while reload, database and
     * settings entries only fill the chat box so the player can add arguments or confirm.
     */
    private void sendHelp(CommandSender p) {
        p.sendMessage(mm.deserialize(""));
        p.sendMessage(mm.deserialize("<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>| <gray>ʜᴇʟᴘ ᴍᴇɴᴜ"));
        p.sendMessage(mm.deserialize(""));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:run_command:'/boardy'><hover:show_text:'<gray>ᴏᴘᴇɴ ᴍᴀɪɴ ᴍᴇɴᴜ'>/boardy</hover></click>"));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:suggest_command:'/boardy reload'><hover:show_text:'<gray>ʀᴇʟᴏᴀᴅ ᴀʟʟ ᴄᴏɴғɪɢᴜʀᴀᴛɪᴏɴs'>/boardy reload</hover></click>"));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:run_command:'/boardy version'><hover:show_text:'<gray>ᴄʜᴇᴄᴋ ғᴏʀ ᴜᴘᴅᴀᴛᴇs'>/boardy version</hover></click>"));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:suggest_command:'/boardy database '><hover:show_text:'<gray>ᴄʟᴏᴜᴅ ᴅᴀᴛᴀʙᴀsᴇ sʏɴᴄ ᴄᴏᴍᴍᴀɴᴅs'>/boardy database <login/logout/storage/toggle></hover></click>"));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:suggest_command:'/boardy settings scoreboard '><hover:show_text:'<gray>ᴛᴏɢɢʟᴇ sᴄᴏʀᴇʙᴏᴀʀᴅ'>/boardy settings scoreboard <on/off></hover></click>"));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:suggest_command:'/boardy settings tab '><hover:show_text:'<gray>ᴛᴏɢɢʟᴇ ᴛᴀʙʟɪsᴛ'>/boardy settings tab <on/off></hover></click>"));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:suggest_command:'/boardy settings chat '><hover:show_text:'<gray>ᴛᴏɢɢʟᴇ ᴄʜᴀᴛ ғᴏʀᴍᴀᴛᴛɪɴɢ'>/boardy settings chat <on/off></hover></click>"));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:suggest_command:'/boardy settings numbers '><hover:show_text:'<gray>ᴛᴏɢɢʟᴇ sᴄᴏʀᴇʙᴏᴀʀᴅ ɴᴜᴍʙᴇʀs'>/boardy settings numbers <on/off></hover></click>"));
        p.sendMessage(mm.deserialize("<dark_gray>» <white><click:suggest_command:'/boardy settings sort '><hover:show_text:'<gray>ᴛᴏɢɢʟᴇ ᴛᴀʙ sᴏʀᴛɪɴɢ'>/boardy settings sort <on/off></hover></click>"));
        p.sendMessage(mm.deserialize(""));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase();

        // Returning null for the first msg argument lets Bukkit fall back to its default
        // completion of online player names.
        if (name.equals("msg") && args.length == 1) return null;
        // reply gets no suggestions at all.
        if (name.equals("reply")) return Collections.emptyList();

        // The first argument offers only the top-level subcommands. The shortcut forms such as
        // "tab" are accepted by onCommand but not suggested here.
        if (args.length == 1) return filter(args[0], "help", "reload", "settings", "version", "database");
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("database")) return filter(args[1], "login", "logout", "storage", "toggle");
            if (args[0].equalsIgnoreCase("settings")) return filter(args[1], "numbers", "scoreboard", "tab", "chat", "sort");
            // Filtering and then testing for the exact lowercase word means a shortcut must be
            // typed in full. "tab" yields ["tab"], which contains "tab", so on/off is offered,
            // while "ta" yields ["tab"], which does not contain "ta", so nothing is offered.
            List<String> shortcuts = filter(args[0], "numbers", "scoreboard", "tab", "chat", "sort");
            if (shortcuts.contains(args[0].toLowerCase())) return filter(args[1], "on", "off");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("settings")) {
            // Same exact-name check for the category after "settings" before on/off is suggested
            // for the third argument.
            List<String> categories = filter(args[1], "numbers", "scoreboard", "tab", "chat", "sort");
            if (categories.contains(args[1].toLowerCase())) return filter(args[2], "on", "off");
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps the options' given order and spelling. An empty
     * input matches every option.
     */
    private List<String> filter(String input, String... options) {
        List<String> matches = new ArrayList<>();
        for (String option : options) if (option.toLowerCase().startsWith(input.toLowerCase())) matches.add(option);
        return matches;
    }
}
