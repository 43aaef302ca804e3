// Stand-in for the Paper server, the host program that loads a plug-in. It enables the plug-in that
// plugin.yml on the classpath names, keeps the online players and the console, ticks the scheduler,
// carries out what players and the console do, and prints, in plain text, what they receive.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class Server {
    final Map<UUID, Player> players = new LinkedHashMap<>();
    final CommandSender console = new CommandSender("CONSOLE");
    final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final Consumer<String> out;
    private JavaPlugin plugin;

    /** out takes each printed line (null prints nothing); the named plug-ins count as enabled. */
    public Server(Consumer<String> out, String... enabledPlugins) {
        this.out = out;
        this.pluginManager = new PluginManager(enabledPlugins);
        // Each new Server silently replaces the one Bukkit hands calls on to, unlike Bukkit, where
        // setting the server a second time throws.
        Bukkit.server = this;
    }

    public JavaPlugin load(File pluginsFolder) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, description.getName()), description);
        plugin.onEnable();
        pluginManager.enable(description.getName());
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
        scheduler.shutdown();
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsoleSender() { return console; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public Player getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player join(String name, boolean op) {
        Player player = new Player(name, op);
        players.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
    }

    /** A typed line: a /command, or chat rendered for every viewer by the renderer the listeners set. */
    public void chat(Player player, String line) {
        if (line.startsWith("/")) {
            dispatch(player, line);
            return;
        }
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(line));
        // The chat event is fired and its renderer run on the calling thread, unlike Paper, which
        // fires it for a player's chat off the main thread.
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        List<CommandSender> viewers = new ArrayList<>(players.values());
        viewers.add(console);
        for (CommandSender viewer : viewers) {
            // The renderer always gets the plain player name as the source's display name, whereas
            // Paper passes the player's display name.
            viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()), event.message(), viewer));
        }
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        Command command = plugin.getDescription().getCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(Component.text(command.getUsage().replace("<command>", words[0])));
        }
    }

    /** The completions of a partly typed command; a completer's null means the online players' names. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        Command command = plugin.getDescription().getCommand(words[0]);
        if (command == null || words.length < 2) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        if (result != null) return result;
        String typed = args[args.length - 1].toLowerCase();
        return players.values().stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(typed)).toList();
    }

    public void click(Player player, int slot) {
        if (player.getOpenInventory() != null) pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), slot));
    }

    public void tick() {
        scheduler.tick();
    }

    public void print(String line) {
        if (out != null) out.accept(line);
    }

    /** The player's sidebar, tab header and footer, and tab list in the game's order (by team name). */
    public String show(Player player) {
        StringBuilder s = new StringBuilder();
        Scoreboard board = player.getScoreboard();
        Objective sidebar = board == null ? null : board.getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            s.append("sidebar: ").append(plain(sidebar.displayName()));
            sidebar.getScores().entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> {
                Team team = board.getEntryTeam(e.getKey());
                s.append("\n  ").append(team == null ? e.getKey() : plain(team.prefix()));
                if (sidebar.numberFormat() != NumberFormat.blank()) s.append("  ").append(e.getValue());
            });
            s.append('\n');
        }
        s.append("tab header: ").append(plain(player.getHeader())).append("\ntab footer: ").append(plain(player.getFooter())).append("\ntab list:");
        Comparator<Player> order = Comparator.comparing(p -> {
            Team team = teamOf(board, p);
            return team == null ? "\uffff" : team.getName();
        });
        players.values().stream().sorted(order.thenComparing(Player::getName)).forEach(p -> {
            Team team = teamOf(board, p);
            s.append("\n  ").append(team == null ? "" : plain(team.prefix())).append(p.getName());
        });
        return s.toString();
    }

    private static Team teamOf(Scoreboard board, Player player) {
        return board == null ? null : board.getEntryTeam(player.getName());
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
