/*
 * Turns raw spice dye into pressed spice blocks and keeps their identity while they are placed. A
 * nine-dye recipe is registered at server load, and its placeholder result is replaced by a guild
 * or smuggled block built from the actual grid, for players and automated crafters alike. Placing
 * a block writes a per-position byte into the chunk's data container, and breaking it reads that
 * byte to rewrite plain kelp-block drops. Burns, explosions and no-drop breaks clear the byte, and
 * pistons are blocked so it never points at the wrong block.
 */
package com.welvelio.jarvis;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Crafter;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class SpiceBlocks implements Listener {
    private static final NamespacedKey RECIPE = new NamespacedKey("welvelio", "spice_block");
    private final Consumer<ItemStack> stamp;
    SpiceBlocks(Plugin plugin, Consumer<ItemStack> stamp) {
        this.stamp = stamp;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Reads the string id stored under the executableitems ei-id key, giving null for null, empty
     * or meta-less stacks.
     */
    static String id(ItemStack item) {
        return item == null || item.isEmpty() || !item.hasItemMeta() ? null :
            item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("executableitems","ei-id"), PersistentDataType.STRING);
    }
    /**
     * Channel "guild" expects the id spice_block and any other channel expects
     * smuggled_spice_block, so block(item,"smuggler") matches only smuggled blocks; stacks flagged
     * preview_only never match.
     */
    static boolean block(ItemStack item, String channel) {
        return item != null && item.getType() == Material.DRIED_KELP_BLOCK
            && !item.getItemMeta().getPersistentDataContainer().has(new NamespacedKey("welvelio","preview_only"))
            && (channel.equals("guild")?"spice_block":"smuggled_spice_block").equals(id(item));
    }

    ItemStack build(boolean smuggled) {
        ItemStack item = new ItemStack(Material.DRIED_KELP_BLOCK);
        ItemMeta m = item.getItemMeta();
        String id = smuggled?"smuggled_spice_block":"spice_block";
        m.displayName(Component.text(smuggled?"Smuggled Spice Block":"Spice Block", NamedTextColor.GREEN)
                .decoration(TextDecoration.ITALIC,false));
        m.lore(List.of(Component.text("Nine raw "+(smuggled?"smuggled ":"")+"spice, pressed together.", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC,false)));
        m.setItemModel(new NamespacedKey("welvelio","ecology/"+id));
        PersistentDataContainer d = m.getPersistentDataContainer();
        d.set(new NamespacedKey("executableitems","ei-id"), PersistentDataType.STRING, id);
        d.set(ItemOrigin.WORLD, PersistentDataType.STRING, "arrakis");
        item.setItemMeta(m);
        stamp.accept(item);
        return item;
    }

    /**
     * Turns one sale-spice stack into a fresh block, trying the guild channel before the smuggler
     * one; a stack matching neither gives null.
     */
    ItemStack compress(ItemStack item) { return
        ExchangeInventory.saleSpice(item,"guild") ? build(false) :
        ExchangeInventory.saleSpice(item,"smuggler") ? build(true) : null;
    }

    @EventHandler public void loaded(ServerLoadEvent e) {
        // With the vanilla dried kelp block recipe gone, the block can only be crafted here;
        // removing our own key first lets a repeated load add it again without a duplicate.
        Bukkit.removeRecipe(NamespacedKey.minecraft("dried_kelp_block"));
        Bukkit.removeRecipe(RECIPE);
        // The guild block is only a placeholder, since any orange dye fits the shape; the real
        // result is computed from the grid by crafted.
        ShapedRecipe recipe = new ShapedRecipe(RECIPE, build(false));
        recipe.shape("sss","sss","sss");
        recipe.setIngredient('s', Material.ORANGE_DYE);
        Bukkit.addRecipe(recipe);
    }

    private static boolean ours(Recipe recipe) {
        return recipe instanceof Keyed k && RECIPE.equals(k.getKey());
    }
    /**
     * All nine slots must be sale spice of one kind, and smuggled keeps the kind seen so far. With
     * eight guild dyes and one smuggler dye, the smuggler slot brings contraband true against a
     * stored false, so the result is null; nine smuggler dyes give a smuggled block.
     */
    private ItemStack crafted(ItemStack[] matrix) {
        if (matrix.length != 9) return null;
        Boolean smuggled = null;
        for (ItemStack input : matrix) {
            boolean ordinary = ExchangeInventory.saleSpice(input,"guild");
            boolean contraband = ExchangeInventory.saleSpice(input,"smuggler");
            if ((!ordinary && !contraband) || (smuggled != null && smuggled != contraband)) return null;
            smuggled = contraband;
        }
        return build(Boolean.TRUE.equals(smuggled));
    }
    @EventHandler(priority = EventPriority.HIGHEST) public void prepare(PrepareItemCraftEvent e) {
        if (ours(e.getRecipe())) e.getInventory().setResult(crafted(e.getInventory().getMatrix()));
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void craft(CraftItemEvent e) {
        // Checks the grid again at the moment of crafting and cancels if it no longer yields a
        // block.
        if (ours(e.getRecipe()) && crafted(e.getInventory().getMatrix()) == null) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void crafter(CrafterCraftEvent e) {
        if (!ours(e.getRecipe())) return;
        // An automated crafter's grid is read from its block state; if that state is not a
        // crafter, the craft is cancelled.
        ItemStack result = e.getBlock().getState() instanceof Crafter c ? crafted(c.getInventory().getContents()) : null;
        if (result == null) e.setCancelled(true); else e.setResult(result);
    }

    /**
     * Chunk-relative key: x and z are masked to 0–15 while y is kept whole, so a block at x=-17,
     * y=64, z=35 becomes spice_at_15_64_3 in its chunk's container.
     */
    private static NamespacedKey position(Block b) { return new NamespacedKey("welvelio","spice_at_"+(b.getX()&15)+"_"+b.getY()+"_"+(b.getZ()&15)); }
    private static Byte marker(Block b) { return b.getChunk().getPersistentDataContainer().get(position(b), PersistentDataType.BYTE); }
    private static void forget(Block b) { b.getChunk().getPersistentDataContainer().remove(position(b)); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void placed(BlockPlaceEvent e) {
        // Clearing first drops any leftover marker, so an ordinary block placed on that spot is
        // not taken for spice.
        forget(e.getBlock());
        if (block(e.getItemInHand(),"guild") || block(e.getItemInHand(),"smuggler"))
            e.getBlock().getChunk().getPersistentDataContainer().set(position(e.getBlock()), PersistentDataType.BYTE, (byte)(block(e.getItemInHand(),"smuggler")?1:0));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void drops(BlockDropItemEvent e) {
        if (e.getBlockState().getType() != Material.DRIED_KELP_BLOCK) return;
        Block block = e.getBlock(); Byte mark = marker(block);
        // Unmarked kelp blocks keep vanilla drops, except in the arrakis world, where they become
        // guild spice blocks because a missing mark counts as not smuggled.
        if (mark == null && !block.getWorld().getName().equals("arrakis")) return;
        for (Item entity : e.getItems())
            if (entity.getItemStack().getType() == Material.DRIED_KELP_BLOCK)
                entity.setItemStack(build(mark != null && mark == 1));
        forget(block);
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void creative(BlockBreakEvent e) {
        // Creative and no-drop breaks leave no drops to rewrite, so the marker is cleared here
        // directly.
        if (e.getPlayer().getGameMode() == GameMode.CREATIVE || !e.isDropItems()) forget(e.getBlock());
    }
    /**
     * Burned or exploded blocks lose their markers so those coordinates stop pointing at a block
     * that is gone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void burn(BlockBurnEvent e) { forget(e.getBlock()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void explosion(BlockExplodeEvent e) { for (Block b : e.blockList()) forget(b); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void entityExplosion(EntityExplodeEvent e) { for (Block b : e.blockList()) forget(b); }
    /**
     * Markers belong to coordinates, not to the block, so moving a marked block would leave its
     * record behind; any push or pull involving one is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void extend(BlockPistonExtendEvent e) {
        if (e.getBlocks().stream().anyMatch(b -> marker(b) != null)) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void retract(BlockPistonRetractEvent e) {
        if (e.getBlocks().stream().anyMatch(b -> marker(b) != null)) e.setCancelled(true);
    }
}
