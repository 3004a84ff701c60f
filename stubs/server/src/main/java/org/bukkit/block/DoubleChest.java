// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side, holding one 54-slot inventory. */
public class DoubleChest implements InventoryHolder {
    private final Inventory inventory = new Inventory(this, 54);

    @Override public Inventory getInventory() { return inventory; }
}
