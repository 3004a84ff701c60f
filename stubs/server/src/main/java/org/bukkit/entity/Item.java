// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack; getItemStack gives the stack itself, so changes show. */
public class Item extends Entity {
    private ItemStack stack = new ItemStack(Material.AIR);

    public Item(EntityType type, UUID id, Location at) { super(type, id, at); }

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}
