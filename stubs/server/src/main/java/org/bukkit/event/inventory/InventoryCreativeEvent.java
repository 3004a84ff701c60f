// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A creative-mode inventory change; shares the handlers of InventoryClickEvent. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(InventoryView what, int rawSlot) { super(what, rawSlot); }
}
