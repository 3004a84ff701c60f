// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.block;

/** The crafter block: nine slots crafted automatically. */
public class Crafter extends Container {
    public Crafter(Block block) { super(block); }
}
