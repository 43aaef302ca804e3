// Stand-in for a player head's meta: the player whose head it shows.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private Player owningPlayer;

    public Player getOwningPlayer() { return owningPlayer; }

    public boolean setOwningPlayer(Player owningPlayer) {
        this.owningPlayer = owningPlayer;
        return true;
    }
}
