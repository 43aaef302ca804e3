// Stand-in for an objective's criteria: only the dummy one, which the plug-in sets itself.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() {}
}
