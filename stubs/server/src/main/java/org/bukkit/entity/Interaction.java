// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** An invisible box players can click. */
public class Interaction extends Entity {
    private float width = 1, height = 1;
    private boolean responsive;

    public Interaction(EntityType type, UUID id, Location at) { super(type, id, at); }

    public void setInteractionWidth(float width) { this.width = width; }
    public void setInteractionHeight(float height) { this.height = height; }
    public void setResponsive(boolean responsive) { this.responsive = responsive; }
}
