// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final Inventory source;
    private final Inventory destination;

    /** A hopper or similar block moving items from source to destination. */
    public InventoryMoveItemEvent(Inventory sourceInventory, Inventory destinationInventory) { source = sourceInventory; destination = destinationInventory; }

    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
