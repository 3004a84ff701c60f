// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.StonecuttingRecipe;

public class PlayerStonecutterRecipeSelectEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private StonecuttingRecipe stonecuttingRecipe;

    public PlayerStonecutterRecipeSelectEvent(Player player, StonecuttingRecipe stonecuttingRecipe) { super(player); this.stonecuttingRecipe = stonecuttingRecipe; }

    public StonecuttingRecipe getStonecuttingRecipe() { return stonecuttingRecipe; }
    /** The recipe the stonecutter uses for its result from now on. */
    public void setStonecuttingRecipe(StonecuttingRecipe stonecuttingRecipe) { this.stonecuttingRecipe = stonecuttingRecipe; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
