/*
 * Gives each player a private scoreboard with a sidebar, sets their tab header and footer, and
 * puts every online player into a rank team on every tracked board so tab order and name prefixes
 * follow their rank. start runs tick on a timer; each run redraws sidebars and tab text, and every
 * twentieth run re-sorts. A per-player cache of the last text sent under keys such as "line_N",
 * "tab_header", "tab_footer" and "sorting_data" stops unchanged values from being resent, so
 * dropping a key forces a resend. tick only draws sidebars for players that setupPlayer has given
 * a board.
 */
package nl.solnoria.internal.manager;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;

import nl.solnoria.Boardy;
import nl.solnoria.internal.update.MiniFont;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class ScoreboardDisplayManager {

    private final Boardy plugin;
    /**
     * Boards by player UUID; updateSorting writes rank teams into every board here, so each viewer
     * sees the same ordering.
     */
    private final Map<UUID, Scoreboard> playerScoreboards = new HashMap<>();
    /**
     * Per-player map from cache key to the last text sent; read and written only through
     * isChanged.
     */
    private final Map<UUID, Map<String, String>> lastSentValues = new HashMap<>();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private BukkitTask updateTask = null;
    /**
     * Counts timer runs so that tick can re-sort on every twentieth one.
     */
    private int tickCount = 0;

    public ScoreboardDisplayManager(Boardy plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancelling the earlier task first keeps a second call from leaving two timers running. The
     * first run is immediate and the period is settings.update-interval ticks, 20 by default.
     */
    public void start() {
        if (updateTask != null) updateTask.cancel();
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 0L,
                plugin.getConfig().getLong("settings.update-interval", 20L));
    }

    /**
     * The whole cache is cleared even when setupPlayer returns early because settings.scoreboard
     * is off.
     */
    public void refreshAll() {
        lastSentValues.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            setupPlayer(player);
        }
    }

    /**
     * When settings.scoreboard is false, nothing changes and the player keeps whatever board they
     * had.
     */
    public void setupPlayer(Player player) {
        if (!plugin.getConfig().getBoolean("settings.scoreboard", true)) return;

        // A fresh board has new teams with no prefixes. Dropping the player's cache makes isChanged
        // return true, so the player's lines and tab text are sent again.
        lastSentValues.remove(player.getUniqueId());
        // A new board is built on every call and replaces the player's map entry, so calling this
        // again discards the old sidebar and its teams.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective obj = board.registerNewObjective("boardy", Criteria.DUMMY, Component.text("ʙᴏᴀʀᴅʏ"));
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        player.setScoreboard(board);
        playerScoreboards.put(player.getUniqueId(), board);

        updateSidebar(player, board);
        updateTabList(player);
        // The new board needs every player's rank team, so every player's cached rank is dropped.
        lastSentValues.values().forEach(cache -> cache.remove("sorting_data"));
        updateSorting();
    }

    /**
     * The player is sent back to the server's main scoreboard, and the others' boards are
     * re-sorted without their board.
     */
    public void removePlayer(Player player) {
        playerScoreboards.remove(player.getUniqueId());
        lastSentValues.remove(player.getUniqueId());
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        updateSorting();
    }

    /**
     * Forces this player's rank team to be rebuilt on every board at once, even if their rank and
     * prefix text are unchanged.
     */
    public void invalidateSorting(UUID uuid) {
        Map<String, String> playerCache = lastSentValues.get(uuid);
        if (playerCache != null) {
            playerCache.remove("sorting_data");
        }
        updateSorting();
    }

    /**
     * Players go back to the main scoreboard before the sidebar objective is removed from each
     * board they had.
     */
    public void clearAll() {
        playerScoreboards.keySet().forEach(uuid -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
        });
        playerScoreboards.values().forEach(sb -> {
            Objective obj = sb.getObjective("boardy");
            if (obj != null) obj.unregister();
        });
        playerScoreboards.clear();
    }

    private void tick() {
        tickCount++;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Scoreboard sb = playerScoreboards.get(player.getUniqueId());
            if (sb != null) {
                updateSidebar(player, sb);
            }
            if (plugin.getConfig().getBoolean("settings.tab", true)) {
                updateTabList(player);
            }
        }

        // With the default 20-tick interval this re-sorts every 400 ticks; setupPlayer,
        // removePlayer and invalidateSorting also sort at once.
        if (tickCount % 20 == 0) {
            updateSorting();
        }
    }

    /**
     * PlaceholderAPI is applied only while that plugin is enabled; the mini-font conversion
     * follows by default. Callers pass the result to MiniMessage.
     */
    public String applyPlaceholders(Player player, String text) {
        String result = text;
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            result = PlaceholderAPI.setPlaceholders(player, text);
        }

        if (plugin.getConfig().getBoolean("settings.mini-font", true)) {
            result = MiniFont.convert(result);
        }

        return result;
    }

    private void updateSidebar(Player player, Scoreboard board) {
        Objective obj = board.getObjective("boardy");
        if (obj == null) return;

        String rawTitle = plugin.getConfigManager().getTitle();
        obj.displayName(miniMessage.deserialize(applyPlaceholders(player, rawTitle)));

        List<String> lines = plugin.getConfigManager().getLines();

        // Clean up old lines that no longer exist
        Set<String> currentEntries = new HashSet<>(board.getEntries());
        for (String entry : currentEntries) {
            // An entry's length minus one is its line index. If the config drops from 5 lines to
            // 3, "§   " (index 3) and "§    " (index 4) are reset, while indexes 0 to 2 stay.
            if (entry.startsWith("§") && (entry.length() - 1) >= lines.size()) {
                board.resetScores(entry);
            }
        }

        // Hide score numbers unless enabled in the config
        if (!plugin.getConfig().getBoolean("settings.show-numbers", false)) {
            obj.numberFormat(NumberFormat.blank());
        } else {
            obj.numberFormat(null); // Reset to default (vanilla) rendering
        }

        for (int i = 0; i < lines.size(); i++) {
            String entry = "§" + " ".repeat(i);
            Team team = board.getTeam("line_" + i);
            // The team and its entry are made once per board; later runs reuse them.
            if (team == null) {
                team = board.registerNewTeam("line_" + i);
                team.addEntry(entry);
            }
            
            String line = lines.get(i);
            // An empty config line becomes a single space before placeholders are applied.
            String formatted = applyPlaceholders(player, line.isEmpty() ? " " : line);
            
            // The cache is per player rather than per board, so a prefix is only set when this
            // player's text differs from the last one sent.
            if (isChanged(player.getUniqueId(), "line_" + i, formatted)) {
                team.prefix(miniMessage.deserialize(formatted));
            }
            
            // The score is set on every run, so a line whose text is unchanged still keeps its
            // position.
            obj.getScore(entry).setScore(lines.size() - i);
        }
    }

    private void updateTabList(Player player) {
        String rawHeader = plugin.getConfigManager().getHeader();
        String rawFooter = plugin.getConfigManager().getFooter();

        String header = applyPlaceholders(player, rawHeader);
        String footer = applyPlaceholders(player, rawFooter);

        // Both checks run before they are combined; with a short-circuit "||", a changed header
        // would leave the footer cache stale.
        boolean headerChanged = isChanged(player.getUniqueId(), "tab_header", header);
        boolean footerChanged = isChanged(player.getUniqueId(), "tab_footer", footer);

        if (headerChanged || footerChanged) {
            player.sendPlayerListHeaderAndFooter(miniMessage.deserialize(header), miniMessage.deserialize(footer));
        }
    }

    /**
     * For each online player this works out a group weight and a prefix, builds a rank team name,
     * and only when "rank|prefix" differs from the cached value moves the player into that team on
     * every board.
     */
    public void updateSorting() {
        boolean sortingEnabled = plugin.getConfigManager().getTabConfig().getBoolean("sorting.enabled", true);
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            int weight = 0;
            String prefix = "";
            
            if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
                LuckPerms lp = LuckPermsProvider.get();
                User user = lp.getUserManager().getUser(player.getUniqueId());
                // With no loaded LuckPerms user the weight stays 0 and the prefix is empty.
                if (user != null) {
                    prefix = user.getCachedData().getMetaData().getPrefix();
                    if (prefix != null) prefix = applyPlaceholders(player, prefix);
                    
                    Group group = lp.getGroupManager().getGroup(user.getPrimaryGroup());
                    if (group != null && group.getWeight().isPresent()) {
                        weight = group.getWeight().getAsInt();
                    } else {
                        // Without a weighted primary group, the highest weight among groups the
                        // user directly inherits is used, or 0 if none has one.
                        weight = user.getNodes().stream()
                                .filter(InheritanceNode.class::isInstance)
                                .map(InheritanceNode.class::cast)
                                .map(InheritanceNode::getGroupName)
                                .map(groupName -> lp.getGroupManager().getGroup(groupName))
                                .filter(Objects::nonNull)
                                .map(Group::getWeight)
                                .filter(OptionalInt::isPresent)
                                .mapToInt(OptionalInt::getAsInt)
                                .max().orElse(0);
                    }
                }
            } else {
                // Fallback: resolve the group and prefix through PlaceholderAPI's Vault placeholders
                // Resolved without the mini font, so the group name still matches its key in tab.yml.
                String group = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
                        ? PlaceholderAPI.setPlaceholders(player, "%vault_group%") : null;
                if (group == null || group.contains("%")) group = "default";
                
                // The weight comes from sorting.groups.<lowercased group> in the tab config, "999"
                // by default; a value that won't parse leaves the weight at 0.
                String configuredWeight = plugin.getConfigManager().getTabConfig().getString("sorting.groups." + group.toLowerCase(), "999");
                try { weight = Integer.parseInt(configuredWeight); } catch (NumberFormatException ignored) {}
                
                prefix = applyPlaceholders(player, "%vault_prefix%");
                // Like the group, a prefix that didn't resolve still contains "%" and is left out.
                if (prefix.contains("%")) prefix = "";
            }
            
            if (prefix == null) prefix = "";

            String rank;
            if (sortingEnabled) {
                // Use weight as prefix for sorting order - include UUID to ensure uniqueness
                String order = String.format("%06d", Math.max(0, 1000000 - weight));
                rank = order + "_" + player.getUniqueId().toString().substring(0, 8);
            } else {
                // Alphabetical sorting
                rank = "z_" + player.getName();
                // The name is cut to 16 characters; "z_" keeps these teams after any that start
                // with a digit.
                if (rank.length() > 16) rank = rank.substring(0, 16);
            }
            
            // The prefix is part of the compared value, so a prefix change alone also moves the
            // player.
            if (isChanged(player.getUniqueId(), "sorting_data", rank + "|" + prefix)) {
                for (Scoreboard board : playerScoreboards.values()) {
                    // The teams are copied because the loop may unregister some of them. Only
                    // teams whose name has "_" and that hold the player's name are emptied, and a
                    // team left with no entries is removed.
                    for (Team team : new HashSet<>(board.getTeams())) {
                        // Remove the player from previous sorting teams
                        if (team.hasEntry(player.getName()) && team.getName().contains("_")) {
                            team.removeEntry(player.getName());
                            if (team.getEntries().isEmpty()) team.unregister();
                        }
                    }
                    
                    Team team = board.getTeam(rank);
                    if (team == null) {
                        team = board.registerNewTeam(rank);
                    }
                    
                    // Use MiniMessage for rank prefixes
                    String displayPrefix = prefix.trim();
                    // A non-empty prefix gets a white bullet separator before the name; an empty
                    // one gives the team no prefix.
                    team.prefix(miniMessage.deserialize(displayPrefix + (!displayPrefix.isEmpty() ? " <white>• <reset>" : "")));
                    if (!team.hasEntry(player.getName())) {
                        team.addEntry(player.getName());
                    }
                }
            }
        }
    }

    /**
     * Records newValue and returns true when the key is missing or its value differs, and false
     * when it is equal. The player's map is made on first use, and newValue must not be null.
     */
    private boolean isChanged(UUID uuid, String key, String newValue) {
        Map<String, String> playerCache = lastSentValues.computeIfAbsent(uuid, k -> new HashMap<>());
        String oldValue = playerCache.get(key);
        if (newValue.equals(oldValue)) {
            return false;
        }
        playerCache.put(key, newValue);
        return true;
    }

    /**
     * Removes one pair of surrounding single quotes, so "'abc'" becomes "abc". A lone "'" is
     * returned unchanged and null becomes an empty string.
     */
    private String stripQuotes(String str) {
        if (str != null && str.length() >= 2 && str.startsWith("'") && str.endsWith("'")) {
            return str.substring(1, str.length() - 1);
        }
        return str != null ? str : "";
    }
}
