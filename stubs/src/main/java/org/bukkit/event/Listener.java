// Stand-in for Bukkit's listener marker: its @EventHandler methods are called for their events.
package org.bukkit.event;

public interface Listener {
}
