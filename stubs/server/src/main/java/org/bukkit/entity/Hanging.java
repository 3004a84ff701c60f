// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** Something hung on a block face, like an item frame. */
public class Hanging extends Entity {
    public Hanging(EntityType type, UUID id, Location at) { super(type, id, at); }
}
