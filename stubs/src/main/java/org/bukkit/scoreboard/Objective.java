// Stand-in for a scoreboard objective: display name, display slot, number format and scores.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Objective {
    final Map<String, Integer> scores = new LinkedHashMap<>();
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private DisplaySlot displaySlot;
    private NumberFormat numberFormat;

    Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public Component displayName() { return displayName; }
    public void displayName(Component displayName) { this.displayName = displayName; }
    public DisplaySlot getDisplaySlot() { return displaySlot; }
    public void setDisplaySlot(DisplaySlot displaySlot) { this.displaySlot = displaySlot; }
    public NumberFormat numberFormat() { return numberFormat; }
    public void numberFormat(NumberFormat numberFormat) { this.numberFormat = numberFormat; }
    public Map<String, Integer> getScores() { return Map.copyOf(scores); }
    public Score getScore(String entry) { return new Score(this, entry); }
    /**
     * Later calls still work, unlike Bukkit, which throws IllegalStateException on an unregistered
     * objective.
     */
    public void unregister() { scoreboard.objectives.remove(name); }
}
