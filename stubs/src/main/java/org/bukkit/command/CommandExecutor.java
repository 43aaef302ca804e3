// Stand-in for Bukkit's command executor: false sends the command's usage to the sender.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
