// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A campfire (or other non-furnace cooker) finished an item; furnaces fire FurnaceSmeltEvent. */
public class BlockCookEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private ItemStack result;

    public BlockCookEvent(Block block, ItemStack result) { super(block); this.result = result; }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
