// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
