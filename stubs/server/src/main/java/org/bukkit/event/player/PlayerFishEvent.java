// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) { super(player); this.caught = caught; this.state = state; }

    /** The caught item entity or entity, or null. */
    public Entity getCaught() { return caught; }
    public State getState() { return state; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum State { FISHING, CAUGHT_FISH }
}
