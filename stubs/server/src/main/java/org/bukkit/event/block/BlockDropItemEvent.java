// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockDropItemEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final BlockState blockState;
    private final List<Item> items;

    /** items is the live list of dropped item entities; the server spawns what is left in it after the call. */
    public BlockDropItemEvent(Block block, BlockState blockState, List<Item> items) { super(block); this.blockState = blockState; this.items = items; }

    /** The state of the block before it broke. */
    public BlockState getBlockState() { return blockState; }
    public List<Item> getItems() { return items; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
