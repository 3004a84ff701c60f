// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Shares the handlers of EntityCombustEvent. */
public class EntityCombustByEntityEvent extends EntityCombustEvent {
    private final Entity combuster;

    public EntityCombustByEntityEvent(Entity combuster, Entity combustee) { super(combustee); this.combuster = combuster; }

    public Entity getCombuster() { return combuster; }
}
