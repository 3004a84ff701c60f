// Stand-in of SCore's ExecutableItems API: only what JarvisTranslator calls, written from its callers.
package com.ssomar.score.api.executableitems.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** Announces an item put into a player's inventory slot. */
public class AddItemInPlayerInventoryEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final ItemStack item;
    private final int slot;

    public AddItemInPlayerInventoryEvent(Player player, ItemStack item, int slot) {
        this.player = player;
        this.item = item;
        this.slot = slot;
    }

    public Player getPlayer() { return player; }
    public ItemStack getItem() { return item; }
    public int getSlot() { return slot; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
