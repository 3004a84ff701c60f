// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * A player's 41 slots: 0-8 hotbar and 9-35 main storage (getStorageContents), 36-39 boots,
 * leggings, chestplate, helmet, and 40 the off hand. Hand and armour getters never return null.
 */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity owner) { super(owner, 41); }

    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    @Override protected int storage() { return 36; }

    public int getHeldItemSlot() { return held; }

    public static int index(EquipmentSlot slot, int held) {
        return switch (slot) {
            case HAND -> held; case OFF_HAND -> 40; case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(index(slot, held));
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot, held), item); }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
}
