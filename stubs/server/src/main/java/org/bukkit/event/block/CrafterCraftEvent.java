// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class CrafterCraftEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    /**
     * Held as a general Recipe here, whereas Paper's getRecipe returns a CraftingRecipe.
     */
    private final Recipe recipe;
    private ItemStack result;

    public CrafterCraftEvent(Block theBlock, Recipe recipe, ItemStack result) { super(theBlock); this.recipe = recipe; this.result = result; }

    public Recipe getRecipe() { return recipe; }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
