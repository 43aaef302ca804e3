// Stand-in for a command sender (the console, or a player): an Adventure audience that keeps and
// prints every message it receives.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public class CommandSender implements Audience {
    private final String name;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public List<Component> getMessages() { return messages; }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        print(Server.plain(message));
    }

    protected void print(String text) {
        Bukkit.getServer().print("[" + name + "] " + text);
    }
}
