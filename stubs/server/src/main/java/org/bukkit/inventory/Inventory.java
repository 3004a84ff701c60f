// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/**
 * Numbered slots. setItem and setContents store copies; getItem and getContents hand out the
 * stored stacks themselves, so changing one changes the slot (an emptied stack reads as an empty
 * slot). Empty slots read as null.
 */
public class Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Location location;

    public Inventory(InventoryHolder holder, int size) { this(holder, size, null); }

    /** location: where the inventory is when no holder says so, e.g. a crafting table. */
    public Inventory(InventoryHolder holder, int size, Location location) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.location = location;
    }

    public int getSize() { return slots.length; }
    public int getMaxStackSize() { return 64; }
    public InventoryHolder getHolder() { return holder; }

    /** The block's or entity's location, else the one given at creation; null for virtual inventories. */
    public Location getLocation() {
        if (location != null) return location;
        if (holder instanceof BlockState state) return state.getLocation();
        if (holder instanceof Entity entity) return entity.getLocation();
        return null;
    }

    public ItemStack getItem(int index) { return live(slots[index]); }

    public void setItem(int index, ItemStack item) { slots[index] = item == null || item.isEmpty() ? null : item.clone(); }

    public ItemStack[] getContents() { return range(0, slots.length); }

    public void setContents(ItemStack[] items) { fill(0, slots.length, items); }

    /** The slots addItem fills: all of them here, the 36 main slots of a player inventory. */
    public ItemStack[] getStorageContents() { return range(0, storage()); }

    public void setStorageContents(ItemStack[] items) { fill(0, storage(), items); }

    protected int storage() { return slots.length; }

    protected ItemStack[] range(int from, int to) {
        ItemStack[] out = new ItemStack[to - from];
        for (int i = from; i < to; i++) out[i - from] = live(slots[i]);
        return out;
    }

    protected void fill(int from, int to, ItemStack[] items) {
        if (items.length > to - from) throw new IllegalArgumentException("Too many items: " + items.length + " > " + (to - from));
        for (int i = from; i < to; i++) setItem(i, i - from < items.length ? items[i - from] : null);
    }

    protected static ItemStack live(ItemStack item) { return item == null || item.isEmpty() ? null : item; }

    /**
     * Tops up similar stacks first, then fills empty storage slots, never past the item's max stack
     * size. Returns what did not fit, by argument index; an empty map means everything went in.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int a = 0; a < items.length; a++) {
            ItemStack item = Objects.requireNonNull(items[a], "Item cannot be null");
            int left = item.getAmount(), max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int i = 0; i < storage() && left > 0; i++) {
                ItemStack here = live(slots[i]);
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int take = Math.min(max - here.getAmount(), left);
                    here.setAmount(here.getAmount() + take);
                    left -= take;
                }
            }
            for (int i = 0; i < storage() && left > 0; i++)
                if (live(slots[i]) == null) {
                    int take = Math.min(max, left);
                    slots[i] = item.asQuantity(take);
                    left -= take;
                }
            if (left > 0) leftover.put(a, item.asQuantity(left));
        }
        return leftover;
    }

    public int firstEmpty() {
        for (int i = 0; i < storage(); i++) if (live(slots[i]) == null) return i;
        return -1;
    }
}
