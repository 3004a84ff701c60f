// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** A farm or wild animal. */
public class Animals extends Mob {
    public Animals(EntityType type, UUID id, Location at) { super(type, id, at); }
}
