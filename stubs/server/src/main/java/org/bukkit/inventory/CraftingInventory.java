// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import org.bukkit.Location;

/** A crafting grid: slot 0 is the result, slots 1-9 (1-4 for the 2x2 grid) the matrix in row order. */
public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, Location location, int matrixSize) {
        super(holder, matrixSize + 1, location);
    }

    /** The grid, row by row; empty cells are null. */
    public ItemStack[] getMatrix() { return range(1, getSize()); }
    public void setMatrix(ItemStack[] items) { fill(1, getSize(), items); }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack item) { setItem(0, item); }
}
