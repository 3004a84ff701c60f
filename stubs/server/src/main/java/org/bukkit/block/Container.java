// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block with an inventory. The inventory belongs to the block, so every state shares it. */
public class Container extends BlockState implements InventoryHolder {
    public Container(Block block) { super(block); }

    @Override public Inventory getInventory() {
        Block block = getBlock();
        return block.getWorld().inventory(block.getX(), block.getY(), block.getZ(), () -> new Inventory(this, size(getType())));
    }

    /** Slots of a container block type; 0 for other blocks. */
    static int size(Material type) {
        return switch (type.name()) {
            case "CHEST", "TRAPPED_CHEST", "BARREL" -> 27;
            case "CRAFTER", "DISPENSER", "DROPPER" -> 9;
            case "HOPPER", "BREWING_STAND" -> 5;
            case "FURNACE", "SMOKER", "BLAST_FURNACE" -> 3;
            default -> type.name().endsWith("SHULKER_BOX") ? 27 : 0;
        };
    }
}
