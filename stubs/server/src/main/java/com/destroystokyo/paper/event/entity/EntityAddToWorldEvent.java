// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;

/** Fired when an entity is added to a world, spawned or loaded. */
public class EntityAddToWorldEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public EntityAddToWorldEvent(Entity entity) { super(entity); }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
