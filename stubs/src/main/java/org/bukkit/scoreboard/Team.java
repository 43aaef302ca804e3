// Stand-in for a scoreboard team: its prefix and entries; an entry is on one team of a board at a time.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() { return name; }
    public Component prefix() { return prefix; }
    public void prefix(Component prefix) { this.prefix = prefix; }
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    /**
     * The team keeps working afterwards, unlike Bukkit, which throws IllegalStateException.
     */
    public void unregister() { scoreboard.teams.remove(name); }

    public void addEntry(String entry) {
        scoreboard.teams.values().forEach(t -> t.entries.remove(entry));
        entries.add(entry);
    }
}
