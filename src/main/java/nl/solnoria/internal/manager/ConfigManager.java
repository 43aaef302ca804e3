/*
 * Keeps the plugin's scoreboard, tab and messages YAML files on disk, caches the rendered
 * scoreboard title, lines and tab header and footer, and can mirror all four config files to a
 * remote HTTP storage service. The constructor merges bundled defaults into existing files, pulls
 * remote copies when database.enabled is true, calls reload to fill the caches and starts an async
 * poller. The save methods write one file and, when sync is enabled, push every file in a
 * background task. The poller compares cloudHash with the server and, on a change, pulls files off
 * the main thread, then reloads and refreshes scoreboards on it. Remote failures leave
 * pullFromCloud and pushToCloud as exceptions, and their callers log or swallow them.
 */
package nl.solnoria.internal.manager;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import nl.solnoria.Boardy;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ConfigManager {

    /**
     * One client is shared by the pull, push and poll requests, so its 4-second connect timeout
     * applies to every request on top of each request's own timeout.
     */
    private final HttpClient httpClient;
    private final Boardy plugin;
    /**
     * Each of the three is a fresh instance after every reload, so a reference kept from before a
     * reload no longer matches what the save methods write.
     */
    private FileConfiguration scoreboardConfig;
    private FileConfiguration tabConfig;
    private FileConfiguration messagesConfig;

    /**
     * Render caches filled only by reload; until the constructor's reload they hold the empty
     * values set below.
     */
    private String title;
    private List<String> lines;
    private String header;
    private String footer;
    /**
     * Short hash of the config set last known to match the server; it is sent with every poll and
     * updated after a successful push or a detected remote change, and it is empty when hashing
     * failed.
     */
    private String cloudHash = "";
    /**
     * Non-null once the poller is scheduled; startCloudWatcher checks it so it never schedules a
     * second timer.
     */
    private BukkitTask cloudWatcherTask = null;

    public ConfigManager(Boardy plugin) {
        this.title = "";
        this.lines = new ArrayList<>();
        this.header = "";
        this.footer = "";

        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(4))
                .build();
        // Order matters: defaults are written or merged first so the loads and any pull find every
        // file present, and the pull comes before reload so that pulled content is what gets
        // cached.
        plugin.saveDefaultConfig();
        this.mergeDefaults("scoreboard.yml");
        this.mergeDefaults("tab.yml");
        this.mergeDefaults("messages.yml");
        this.scoreboardConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "scoreboard.yml"));
        this.tabConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "tab.yml"));
        this.messagesConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));

        // Check database configuration, auto-pull on startup
        if (plugin.getConfig().getBoolean("database.enabled", false)) {
            try {
                // A failed pull, including a missing token, is only logged, so the plugin still
                // starts from its local files.
                this.pullFromCloud();
            } catch (Exception e) {
                plugin.getLogger().warning("Could not pull cloud database configs on startup: " + e.getMessage());
            }
        }

        this.reload();
        // The poller starts even when sync is disabled; each run rechecks database.enabled and the
        // token, so turning sync on takes effect once the config is reloaded, without a restart.
        this.startCloudWatcher();
    }

    /**
     * Brings an existing file up to date with the bundled resource of the same name, never
     * overwriting a value the user already set.
     */
    private void mergeDefaults(String filename) {
        File file = new File(plugin.getDataFolder(), filename);
        // A missing file is copied whole from the bundled resource, so there is nothing left to
        // merge.
        if (!file.exists()) {
            plugin.saveResource(filename, false);
            return;
        }

        try {
            FileConfiguration current = YamlConfiguration.loadConfiguration(file);
            FileConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource(filename), StandardCharsets.UTF_8));
            boolean changed = false;

            // getKeys(true) lists nested paths such as a.b.c along with their parent sections;
            // only absent leaf values are copied, and sections are skipped because setting a leaf
            // path creates its parents.
            for (String key : defaultConfig.getKeys(true)) {
                if (!current.contains(key) && !defaultConfig.isConfigurationSection(key)) {
                    current.set(key, defaultConfig.get(key));
                    changed = true;
                }
            }

            // The file is rewritten only when at least one key was added, so an up-to-date file is
            // left exactly as it was on disk.
            if (changed) {
                current.save(file);
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable file or resource, is only logged and does not
            // stop startup.
            plugin.getLogger().warning("Could not update " + filename + ": " + e.getMessage());
        }
    }

    /**
     * Rereads config.yml and the three YAML files from disk and rebuilds the caches; the poller
     * runs it through runTask so it happens on the main server thread together with the scoreboard
     * refresh.
     */
    public void reload() {
        plugin.reloadConfig();
        this.scoreboardConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "scoreboard.yml"));
        this.tabConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "tab.yml"));
        this.messagesConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));

        // Load scoreboard
        this.title = scoreboardConfig.getString("title", "<bold>ʙᴏᴀʀᴅʏ</bold>");
        // A missing key yields an empty list, so lines becomes empty rather than null.
        List<String> rawLines = scoreboardConfig.getStringList("lines");
        List<String> cleanLines = new ArrayList<>();
        for (String line : rawLines) {
            cleanLines.add(stripQuotes(line));
        }
        this.lines = cleanLines;

        // Load tab
        List<String> rawHeaders = tabConfig.getStringList("header");
        List<String> cleanHeaders = new ArrayList<>();
        for (String line : rawHeaders) {
            cleanHeaders.add(stripQuotes(line));
        }
        // The header entries become one string joined by newlines: two entries A and B give A, a
        // newline, then B, and an empty list gives an empty string.
        this.header = String.join("\n", cleanHeaders);
        
        List<String> rawFooters = tabConfig.getStringList("footer");
        List<String> cleanFooters = new ArrayList<>();
        for (String line : rawFooters) {
            cleanFooters.add(stripQuotes(line));
        }
        this.footer = String.join("\n", cleanFooters);
    }

    /**
     * Removes one pair of single quotes that wraps the whole text: 'hi' becomes hi, while a lone
     * quote of length 1 or it's is returned unchanged; null becomes an empty string, so the caches
     * never hold null entries.
     */
    private String stripQuotes(String text) {
        if (text != null && text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text != null ? text : "";
    }

    public String getTitle() { return title; }
    public List<String> getLines() { return lines; }
    public String getHeader() { return header; }
    public String getFooter() { return footer; }
    public FileConfiguration getScoreboardConfig() { return scoreboardConfig; }
    public FileConfiguration getTabConfig() { return tabConfig; }
    public FileConfiguration getMessagesConfig() { return messagesConfig; }

    /**
     * The push runs only after the local save succeeded, because a failed save jumps straight to
     * the catch; the push uploads all four files, not just this one.
     */
    public void saveScoreboardConfig() {
        try {
            scoreboardConfig.save(new File(plugin.getDataFolder(), "scoreboard.yml"));
            if (plugin.getConfig().getBoolean("database.enabled", false)) {
                pushToCloudAsync();
            }
        }
        catch (Exception e) {
            plugin.getLogger().warning("Could not save scoreboard.yml: " + e.getMessage());
        }
    }

    /**
     * Same save-then-push order as saveScoreboardConfig.
     */
    public void saveTabConfig() {
        try {
            tabConfig.save(new File(plugin.getDataFolder(), "tab.yml"));
            if (plugin.getConfig().getBoolean("database.enabled", false)) {
                pushToCloudAsync();
            }
        }
        catch (Exception e) {
            plugin.getLogger().warning("Could not save tab.yml: " + e.getMessage());
        }
    }

    /**
     * Same save-then-push order as saveScoreboardConfig.
     */
    public void saveMessagesConfig() {
        try {
            messagesConfig.save(new File(plugin.getDataFolder(), "messages.yml"));
            if (plugin.getConfig().getBoolean("database.enabled", false)) {
                pushToCloudAsync();
            }
        }
        catch (Exception e) {
            plugin.getLogger().warning("Could not save messages.yml: " + e.getMessage());
        }
    }

    /**
     * Looks up the key in order: the messages file, then the same key under general., then both
     * paths in the bundled messages.yml, and finally a red Missing message text. For example,
     * getMessage("no-reply") with only general.no-reply defined locally returns that value; the
     * bundled resource is read again on each such miss.
     */
    public String getMessage(String key) {
        String message = messagesConfig.getString(key);
        if (message == null) {
            message = messagesConfig.getString("general." + key);
        }
        if (message == null) {
            try {
                FileConfiguration defaultMsg = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(plugin.getResource("messages.yml"), StandardCharsets.UTF_8)
                );
                message = defaultMsg.getString(key);
                if (message == null) {
                    message = defaultMsg.getString("general." + key);
                }
            } catch (Exception ignored) {}
        }
        if (message == null) {
            return "<red>Missing message: " + key;
        }
        // %prefix% is filled from the local file's prefix even when the text came from the bundled
        // defaults; an absent prefix simply removes the placeholder.
        String prefix = messagesConfig.getString("prefix", "");
        return message.replace("%prefix%", prefix);
    }

    /**
     * Downloads the four files and overwrites the local copies, blocking the calling thread on the
     * network. It does not reload, so callers must call reload afterwards, as the constructor and
     * the poller do.
     */
    public void pullFromCloud() {
        String token = plugin.getConfig().getString("database.token");
        if (token == null || token.isEmpty()) {
            // sneakyThrow lets this checked Exception leave a method that declares none; the call
            // always throws, so the thrown value is never used.
            throw sneakyThrow(new Exception("No connection token configured. Run /boardy database login <token>"));
        }
        String apiUrl = plugin.getConfig().getString("database.url", "https://config-sync.example");
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/api/storage/load?token=" + token))
                    .header("User-Agent", "Boardy-Plugin/1.0")
                    .timeout(Duration.ofSeconds(4))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                String body = response.body();
                // A file whose key is missing from the body keeps its local contents, while a
                // present but empty value overwrites it with an empty file.
                String[] files = {"config.yml", "scoreboard.yml", "tab.yml", "messages.yml"};
                for (String filename : files) {
                    String content = extractJsonValue(body, filename);
                    if (content != null) {
                        File file = new File(plugin.getDataFolder(), filename);
                        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
                    }
                }
                
                // Ensure database enabled and token are preset in the pulled config.yml
                File mainConfigFile = new File(plugin.getDataFolder(), "config.yml");
                FileConfiguration mainConfig = YamlConfiguration.loadConfiguration(mainConfigFile);
                
                // Carry over local token and enablement
                boolean isEnabled = plugin.getConfig().getBoolean("database.enabled", false);
                String localToken = plugin.getConfig().getString("database.token", "");
                String localUrl = plugin.getConfig().getString("database.url", "https://config-sync.example");
                
                mainConfig.set("database.enabled", isEnabled);
                mainConfig.set("database.token", localToken);
                mainConfig.set("database.url", localUrl);
                mainConfig.save(mainConfigFile);
            } else {
                // Thrown inside the try so that it reaches the catch below and is rethrown
                // unchanged, as I/O and parse errors are.
                throw new Exception("HTTP Status " + response.statusCode() + ": " + response.body());
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Uploads all four files as one JSON object of the form {"files":{"config.yml":"...", ...}},
     * blocking the calling thread; a missing file is sent as an empty string.
     */
    public void pushToCloud() {
        String token = plugin.getConfig().getString("database.token");
        if (token == null || token.isEmpty()) {
            throw sneakyThrow(new Exception("No connection token configured. Run /boardy database login <token>"));
        }
        String apiUrl = plugin.getConfig().getString("database.url", "https://config-sync.example");
        try {
            StringBuilder json = new StringBuilder();
            json.append("{\"files\":{");
            String[] files = {"config.yml", "scoreboard.yml", "tab.yml", "messages.yml"};
            for (int i = 0; i < files.length; i++) {
                String filename = files[i];
                File file = new File(plugin.getDataFolder(), filename);
                String content = "";
                if (file.exists()) {
                    content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                }
                
                // Each file's content goes through escapeJson so that quotes, backslashes and line
                // breaks in the YAML don't end the JSON string early.
                json.append("\"").append(filename).append("\":\"").append(escapeJson(content)).append("\"");
                // Adds a comma only between entries, with none after the last.
                if (i < files.length - 1) json.append(",");
            }
            json.append("}}");

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/api/storage/save?token=" + token))
                    .header("User-Agent", "Boardy-Plugin/1.0")
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(5))
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new Exception("HTTP Status " + response.statusCode() + ": " + response.body());
            }
            // Recorded only after a 200 response, so the next poll sends the hash of what was just
            // uploaded.
            this.cloudHash = computeHash();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs pushToCloud on a scheduler worker thread so the save methods return without waiting on
     * the network; a failure is logged, not rethrown.
     */
    public void pushToCloudAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                pushToCloud();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to sync configurations to cloud database: " + e.getMessage());
            }
        });
    }

    /**
     * Finds the first occurrence of the quoted key followed by a colon and quote anywhere in the
     * body, then decodes the string up to the first unescaped quote. For example, a body holding
     * "hash":"ab\"c" gives ab"c for key hash. Returns null only when the key is absent; an
     * unterminated value runs to the end of the body.
     */
    private String extractJsonValue(String json, String key) {
        String search = "\"" + key + "\":\"";
        int startIndex = json.indexOf(search);
        if (startIndex == -1) return null;
        startIndex += search.length();
        StringBuilder val = new StringBuilder();
        boolean escaped = false;
        for (int i = startIndex; i < json.length(); i++) {
            char c = json.charAt(i);
            // After a backslash, n, r and t become control characters and any other character is
            // kept as itself, so a backslash before / yields /.
            if (escaped) {
                switch (c) {
                    case 'n': val.append('\n'); break;
                    case 'r': val.append('\r'); break;
                    case 't': val.append('\t'); break;
                    case '"': val.append('\"'); break;
                    case '\\': val.append('\\'); break;
                    default: val.append(c); break;
                }
                escaped = false;
            } else {
                if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    break;
                } else {
                    val.append(c);
                }
            }
        }
        return val.toString();
    }

    /**
     * Escapes only the quote, backslash, newline, carriage return and tab and passes all other
     * characters through, matching exactly what extractJsonValue decodes, so text sent through
     * both comes back the same.
     */
    private String escapeJson(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '\"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    // Short SHA-256 fingerprint (16 hex chars) of the local config files
    public String computeHash() {
        // Builds the same escaped file-by-file string as pushToCloud, without the outer files
        // wrapper, so an edit to any of the four files changes the hash; a missing file counts as
        // empty.
        try {
            String[] files = {"config.yml", "messages.yml", "scoreboard.yml", "tab.yml"};
            StringBuilder contentBuilder = new StringBuilder();
            contentBuilder.append("{");
            for (int i = 0; i < files.length; i++) {
                String filename = files[i];
                File file = new File(plugin.getDataFolder(), filename);
                String content = "";
                if (file.exists()) {
                    content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                }
                contentBuilder.append("\"").append(filename).append("\":\"").append(escapeJson(content)).append("\"");
                if (i < files.length - 1) contentBuilder.append(",");
            }
            contentBuilder.append("}");

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(contentBuilder.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // 0xff & b turns a signed byte such as -1 into 255, so toHexString gives ff rather
                // than ffffffff; single digits are zero-padded, e.g. 10 becomes 0a, keeping two
                // characters per byte.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            // The 64-character digest is cut to its first 16 characters, which are its first 8
            // bytes.
            return hexString.toString().substring(0, 16);
        } catch (Exception e) {
            // Any read or digest failure yields an empty hash instead of an exception.
            return "";
        }
    }

    // Polls the cloud every 100 ticks and pulls the configs when the remote hash changed
    public void startCloudWatcher() {
        // A second call does nothing, so the timer is never scheduled twice.
        if (cloudWatcherTask != null) return;
        // Starting from the local hash means the first poll reports a change only if the server
        // holds different content.
        this.cloudHash = computeHash();
        // First run after 40 ticks, then every 100 ticks, nominally 2 and 5 seconds at 20 ticks
        // per second; a failed or timed-out request is swallowed and simply retried on the next
        // run.
        this.cloudWatcherTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            String token = plugin.getConfig().getString("database.token");
            // Checked on every run, so turning sync off or clearing the token silences the poller
            // without cancelling it.
            if (token == null || token.isEmpty() || !plugin.getConfig().getBoolean("database.enabled", false)) {
                return;
            }
            String apiUrl = plugin.getConfig().getString("database.url", "https://config-sync.example");
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(apiUrl + "/api/storage/check?token=" + token + "&hash=" + cloudHash))
                        .header("User-Agent", "Boardy-Plugin/1.0")
                        .timeout(Duration.ofSeconds(2))
                        .GET()
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    String body = response.body();
                    // A plain substring test, so it matches only the exact spelling "changed":true
                    // without spaces.
                    boolean changed = body.contains("\"changed\":true");
                    String remoteHash = extractJsonValue(body, "hash");
                    if (changed && remoteHash != null && !remoteHash.isEmpty()) {
                        plugin.getLogger().info("Detected config change on cloud database. Pulling updates...");
                        try {
                            // The pull runs here on the async thread, which keeps network and file
                            // writes off the main thread; on failure cloudHash stays as it was, so
                            // the next poll tries again.
                            pullFromCloud();
                        } catch (Exception e) {
                            plugin.getLogger().warning("Could not pull cloud database configs: " + e.getMessage());
                            return;
                        }
                        // The reload and the scoreboard refresh are handed to the main thread and
                        // run later, after this task has already stored the remote hash.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            this.reload();
                            plugin.getScoreboardManager().refreshAll();
                            plugin.getLogger().info("Cloud configurations pulled and applied successfully!");
                            
                            // Prepare styled notification
                            Component notifyMsg = MiniMessage.miniMessage().deserialize(
                                "<gradient:#00C6FF:#0072FF><bold>ʙᴏᴀʀᴅʏ</bold></gradient> <dark_gray>» <gray>Synced files from <white><click:open_url:'https://config-sync.example/'><underlined>https://config-sync.example/</underlined></click>"
                            );
                            // The notice goes to the console and to operators who are online at
                            // that moment.
                            Bukkit.getConsoleSender().sendMessage(notifyMsg);
                            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                                if (onlinePlayer.isOp()) {
                                    onlinePlayer.sendMessage(notifyMsg);
                                }
                            }
                        });
                        // Storing the server's hash makes later polls report no change until the
                        // remote files change again.
                        this.cloudHash = remoteHash;
                    }
                }
            } catch (Exception ignored) {}
        }, 40L, 100L);
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime and callers infer T as an unchecked type,
        // so the original exception object propagates without a throws clause.
        throw (T) thrown;
    }
}
