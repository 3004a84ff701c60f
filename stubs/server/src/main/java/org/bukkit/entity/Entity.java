// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/** Something in a world. It is in the world's entity list from World.add until remove. */
public class Entity {
    private final EntityType type;
    private final UUID id;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private volatile Location location;
    private volatile boolean removed;
    private Component customName;
    private boolean customNameVisible, persistent = true, invulnerable, gravity = true, silent;

    public Entity(EntityType type, UUID id, Location at) { this.type = type; this.id = id; location = at.clone(); }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return id; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public double getHeight() { return type.height(); }

    /** Moves the entity, into another world too; false if it is gone. */
    public boolean teleport(Location to) {
        if (!isValid()) return false;
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) { from.forget(this); to.getWorld().add(this); }
        else to.getWorld().getChunkAt(to);
        return true;
    }

    /**
     * The future here is already complete with teleport's result, whereas Paper may complete it
     * later, once the target chunk has loaded.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        return getWorld().getNearbyEntities(location, dx, dy, dz).stream().filter(e -> e != this).toList();
    }

    public void remove() { removed = true; getWorld().forget(this); }
    /**
     * Only removal makes an entity invalid in this stub, while in Paper an entity whose chunk is
     * unloaded is also invalid.
     */
    public boolean isValid() { return !isDead(); }
    public boolean isDead() { return removed; }

    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setSilent(boolean silent) { this.silent = silent; }

    @Override public String toString() { return type + " " + id; }
}
