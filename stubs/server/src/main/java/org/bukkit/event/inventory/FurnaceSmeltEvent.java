// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.inventory.ItemStack;

/** A furnace, smoker or blast furnace finished an item; has its own handlers, apart from BlockCookEvent. */
public class FurnaceSmeltEvent extends BlockCookEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public FurnaceSmeltEvent(Block furnace, ItemStack result) { super(furnace, result); }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
