// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A block as it was when the state was taken. */
public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block) { this.block = block; type = block.getType(); }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
}
