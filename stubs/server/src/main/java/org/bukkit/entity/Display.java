// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** A display entity: drawn only, no hit box. */
public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;

    public Display(EntityType type, UUID id, Location at) { super(type, id, at); }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
}
