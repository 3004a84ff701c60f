// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** A creature with a mind of its own, unless its AI is off. */
public class Mob extends LivingEntity {
    private boolean ai = true;

    public Mob(EntityType type, UUID id, Location at) { super(type, id, at); }

    public void setAI(boolean ai) { this.ai = ai; }
}
