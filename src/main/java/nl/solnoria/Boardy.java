/*
 * Plugin entry point. onEnable builds six managers, each holding this plugin so it can reach the
 * others through the getters. It then registers listeners, binds three commands to the command
 * manager and, if LuckPerms is enabled, re-sorts a player's tab team when their permission data is
 * recalculated. Only after this wiring does it start and refresh the scoreboard display and check
 * for updates. onDisable hands scoreboard cleanup to the display manager.
 */
package nl.solnoria;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

import nl.solnoria.internal.listener.ChatListener;
import nl.solnoria.internal.listener.PlayerListener;
import nl.solnoria.internal.manager.CommandManager;
import nl.solnoria.internal.manager.ConfigManager;
import nl.solnoria.internal.manager.GUIManager;
import nl.solnoria.internal.manager.MessageManager;
import nl.solnoria.internal.manager.ScoreboardDisplayManager;
import nl.solnoria.internal.update.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Boardy extends JavaPlugin {
    /**
     * Each is assigned once in onEnable, so every getter returns null until then.
     */
    private ConfigManager configManager;
    private ScoreboardDisplayManager scoreboardManager;
    private MessageManager messagingManager;
    private GUIManager guiManager;
    private CommandManager commandManager;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // The config manager comes first: the others read the configs through it.
        configManager = new ConfigManager(this);
        scoreboardManager = new ScoreboardDisplayManager(this);
        messagingManager = new MessageManager(this);
        guiManager = new GUIManager(this);
        commandManager = new CommandManager(this);
        updateChecker = new UpdateChecker(this);

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        // The GUI manager is itself a listener and is registered next to the other two.
        getServer().getPluginManager().registerEvents(guiManager, this);
        for (String name : new String[]{"boardy", "msg", "reply"}) {
            // Both roles go to the one command manager for all three command names.
            getCommand(name).setExecutor(commandManager);
            getCommand(name).setTabCompleter(commandManager);
        }

        // A player's rank change re-sorts their tab team on the main thread.
        if (getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            // The enabled check keeps the LuckPerms API from being called when that plugin is not
            // running; subscribing with this plugin ties the handler to it.
            LuckPermsProvider.get().getEventBus().subscribe(this, UserDataRecalculateEvent.class, event ->
                    Bukkit.getScheduler().runTask(this, () -> scoreboardManager.invalidateSorting(event.getUser().getUniqueId())));
        }

        scoreboardManager.start();
        scoreboardManager.refreshAll();
        updateChecker.checkForUpdates();
    }

    /**
     * The null check covers a disable that follows an onEnable which failed before the display
     * manager was built.
     */
    @Override
    public void onDisable() {
        // Players go back to the main scoreboard.
        if (scoreboardManager != null) scoreboardManager.clearAll();
    }

    public ConfigManager getConfigManager() { return configManager; }
    public ScoreboardDisplayManager getScoreboardManager() { return scoreboardManager; }
    public MessageManager getMessagingManager() { return messagingManager; }
    public GUIManager getGuiManager() { return guiManager; }
    public CommandManager getCommandManager() { return commandManager; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }
}
