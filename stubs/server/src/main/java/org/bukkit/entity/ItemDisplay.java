// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Shows an item. */
public class ItemDisplay extends Display {
    public enum ItemDisplayTransform { NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED }

    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public ItemDisplay(EntityType type, UUID id, Location at) { super(type, id, at); }

    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
