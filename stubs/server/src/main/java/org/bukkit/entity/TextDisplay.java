// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

/** Shows a line of text. */
public class TextDisplay extends Display {
    private Component text = Component.empty();
    private boolean shadowed, seeThrough;

    public TextDisplay(EntityType type, UUID id, Location at) { super(type, id, at); }

    public Component text() { return text; }
    public void text(Component text) { this.text = text; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
}
