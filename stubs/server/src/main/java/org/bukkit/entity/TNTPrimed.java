// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** Lit TNT; the source answers for the blast. */
public class TNTPrimed extends Entity {
    private Entity source;

    public TNTPrimed(EntityType type, UUID id, Location at) { super(type, id, at); }

    public Entity getSource() { return source; }
    public void setSource(Entity source) { this.source = source; }
}
