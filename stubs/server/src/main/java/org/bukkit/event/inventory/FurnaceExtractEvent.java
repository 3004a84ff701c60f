// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/** A player took smelted items out of a furnace or smoker. */
public class FurnaceExtractEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Material itemType;
    private final int itemAmount;

    public FurnaceExtractEvent(Player player, Block block, Material itemType, int itemAmount) { super(block); this.player = player; this.itemType = itemType; this.itemAmount = itemAmount; }

    public Player getPlayer() { return player; }
    public Material getItemType() { return itemType; }
    public int getItemAmount() { return itemAmount; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
}
