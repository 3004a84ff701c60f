// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.Worlds;

/**
 * A player's body: inventory, cursor, open view, game mode and item cooldowns. With nothing open,
 * the view's top is the player's own crafting grid, as in the game.
 */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView crafting = new InventoryView(new Inventory(this, 5), inventory, this, "Crafting");
    private final Map<Material, Long> cooldowns = new ConcurrentHashMap<>();
    private volatile InventoryView open = crafting;
    private volatile GameMode mode = GameMode.SURVIVAL;
    private ItemStack cursor;

    public HumanEntity(EntityType type, UUID id, Location at) { super(type, id, at); }

    @Override public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return mode; }
    public void setGameMode(GameMode mode) { this.mode = mode; }
    @Override boolean immune() { return super.immune() || mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR; }

    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }

    public InventoryView getOpenInventory() { return open; }

    /** Opening fires InventoryOpenEvent; a cancelled one leaves nothing open and gives null. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(top, inventory, this, "Container");
        if (Worlds.call(new InventoryOpenEvent(view)).isCancelled()) return null;
        return open = view;
    }

    /** Closing a container view fires InventoryCloseEvent; the own grid stays. */
    public void closeInventory() {
        InventoryView closing = open;
        if (closing == crafting) return;
        open = crafting;
        Worlds.call(new InventoryCloseEvent(closing));
    }

    /** Cooldowns count server ticks and are kept per item type. */
    public boolean hasCooldown(ItemStack item) { return cooldowns.getOrDefault(item.getType(), 0L) > tick(); }
    public void setCooldown(ItemStack item, int ticks) { cooldowns.put(item.getType(), tick() + ticks); }
    private static long tick() { return Bukkit.getServer() == null ? 0 : Bukkit.getScheduler().currentTick(); }
}
