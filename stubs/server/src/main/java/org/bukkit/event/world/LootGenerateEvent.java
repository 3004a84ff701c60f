// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class LootGenerateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final List<ItemStack> loot;

    /** items is live: the container or entity gets what is in it after the call. */
    public LootGenerateEvent(World world, List<ItemStack> items) { super(world); loot = items; }

    public List<ItemStack> getLoot() { return loot; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
