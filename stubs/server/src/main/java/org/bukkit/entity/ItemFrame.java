// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A hanging frame holding one item (air when empty). */
public class ItemFrame extends Hanging {
    private ItemStack item = new ItemStack(Material.AIR);

    public ItemFrame(EntityType type, UUID id, Location at) { super(type, id, at); }

    public ItemStack getItem() { return item.clone(); }
    public void setItem(ItemStack item) { this.item = item == null ? new ItemStack(Material.AIR) : item.asOne(); }
}
