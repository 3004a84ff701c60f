// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Shares the handlers of EntityDamageEvent. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) { super(damagee, cause, damage); this.damager = damager; }

    public Entity getDamager() { return damager; }
}
