// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

/** A brewing stand: slots 0-2 the bottles, 3 the ingredient, 4 the fuel. */
public class BrewerInventory extends Inventory {
    public BrewerInventory(InventoryHolder holder) { super(holder, 5); }

    public ItemStack getIngredient() { return getItem(3); }
    public void setIngredient(ItemStack item) { setItem(3, item); }
}
