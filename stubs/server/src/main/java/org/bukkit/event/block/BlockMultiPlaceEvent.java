// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/** Shares the handlers of BlockPlaceEvent. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    public BlockMultiPlaceEvent(Block placedBlock, ItemStack itemInHand) { super(placedBlock, itemInHand); }
}
