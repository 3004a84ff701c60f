// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/** Something thrown or shot; the shooter answers for its hits. */
public class Projectile extends Entity {
    private Entity shooter;
    private Vector velocity = new Vector(0, 0, 0);

    public Projectile(EntityType type, UUID id, Location at) { super(type, id, at); }

    public Entity getShooter() { return shooter; }
    public void setShooter(Entity shooter) { this.shooter = shooter; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
}
