// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

/** Shows a block. */
public class BlockDisplay extends Display {
    private BlockData block;

    public BlockDisplay(EntityType type, UUID id, Location at) { super(type, id, at); }

    public void setBlock(BlockData block) { this.block = block; }
}
