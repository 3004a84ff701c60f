// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.inventory;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ItemStack;

public class BrewEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final BrewerInventory contents;
    private final List<ItemStack> results;

    /** results is live: the server puts what is in it into the three bottle slots after the call. */
    public BrewEvent(Block brewer, BrewerInventory contents, List<ItemStack> results) { super(brewer); this.contents = contents; this.results = results; }

    public BrewerInventory getContents() { return contents; }
    public List<ItemStack> getResults() { return results; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
