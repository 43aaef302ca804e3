// Stand-in for a place in a world: the host has no world, so a player's location carries nothing.
package org.bukkit;

public class Location {
}
