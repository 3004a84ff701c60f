// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/** An animal a player can tame; the owner answers for its attacks. */
public class Tameable extends Animals {
    private OfflinePlayer owner;

    public Tameable(EntityType type, UUID id, Location at) { super(type, id, at); }

    public OfflinePlayer getOwner() { return owner; }
    public void setOwner(OfflinePlayer owner) { this.owner = owner; }
}
