// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;

    /** rawSlot numbers the top inventory's slots first, then the bottom's. */
    public InventoryClickEvent(InventoryView view, int rawSlot) { super(view); this.rawSlot = rawSlot; }

    public int getRawSlot() { return rawSlot; }
    /** The item in the clicked slot, before the click is applied. */
    public ItemStack getCurrentItem() {
        Inventory top = transaction.getTopInventory();
        if (rawSlot < top.getSize()) return top.getItem(rawSlot);
        // Below the top inventory come the player's storage rows (slots 9-35), then the hotbar (0-8).
        int slot = rawSlot - top.getSize();
        return transaction.getBottomInventory().getItem(slot < 27 ? slot + 9 : slot - 27);
    }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
