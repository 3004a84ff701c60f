// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final CreateReason reason;

    public PortalCreateEvent(World world, CreateReason reason) { super(world); this.reason = reason; }

    public CreateReason getReason() { return reason; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Bukkit's enum also has NETHER_PAIR, for the portal built at the far end.
     */
    public enum CreateReason { FIRE, END_PLATFORM }
}
