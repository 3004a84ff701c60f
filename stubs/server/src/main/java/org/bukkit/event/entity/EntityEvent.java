// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about one entity; subclasses narrow getEntity to the type they carry. */
public abstract class EntityEvent extends Event {
    protected final Entity entity;

    protected EntityEvent(Entity what) { entity = what; }

    public Entity getEntity() { return entity; }
}
