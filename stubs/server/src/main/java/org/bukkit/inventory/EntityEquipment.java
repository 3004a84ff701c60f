// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.EnumMap;

import org.bukkit.Material;

/** What a mob wears and holds; a player's equipment reads and writes the player's inventory. */
public class EntityEquipment {
    private final EnumMap<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final PlayerInventory inventory;

    public EntityEquipment() { this(null); }

    public EntityEquipment(PlayerInventory inventory) { this.inventory = inventory; }

    /** Never null: an empty slot gives air. */
    public ItemStack getItem(EquipmentSlot slot) {
        if (inventory != null) return inventory.getItem(slot);
        ItemStack item = items.get(slot);
        return item == null || item.isEmpty() ? new ItemStack(Material.AIR) : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (inventory != null) inventory.setItem(slot, item);
        else if (item == null || item.isEmpty()) items.remove(slot);
        else items.put(slot, item.clone());
    }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(EquipmentSlot.FEET), getItem(EquipmentSlot.LEGS), getItem(EquipmentSlot.CHEST), getItem(EquipmentSlot.HEAD)};
    }
}
