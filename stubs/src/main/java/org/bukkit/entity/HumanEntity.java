// Stand-in for a human entity: the one who clicks in a menu, known by a UUID made from the name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public class HumanEntity extends CommandSender {
    private final UUID uuid;

    public HumanEntity(String name) {
        super(name);
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uuid; }
}
