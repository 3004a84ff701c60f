// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A thrown egg, carrying the item it was thrown as. */
public class Egg extends Projectile {
    private ItemStack item = new ItemStack(Material.EGG);

    public Egg(EntityType type, UUID id, Location at) { super(type, id, at); }

    public ItemStack getItem() { return item.clone(); }
    public void setItem(ItemStack item) { this.item = item.asOne(); }
}
