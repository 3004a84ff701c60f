// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.block;

/** The smoker: input, fuel and result slots (0, 1, 2). */
public class Smoker extends Container {
    public Smoker(Block block) { super(block); }
}
