// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event that happens at one block. */
public abstract class BlockEvent extends Event {
    protected final Block block;

    protected BlockEvent(Block theBlock) { block = theBlock; }

    public final Block getBlock() { return block; }
}
