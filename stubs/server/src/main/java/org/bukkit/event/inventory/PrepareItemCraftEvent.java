// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CraftingInventory matrix;
    private final Recipe recipe;

    /** Fired when the grid changes, with the matched recipe's result already set; handlers change it through getInventory().setResult. */
    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, Recipe recipe) { super(view); matrix = what; this.recipe = recipe; }

    @Override public CraftingInventory getInventory() { return matrix; }
    /** The recipe the grid matches, or null. */
    public Recipe getRecipe() { return recipe; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
