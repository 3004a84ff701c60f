/*
 * Registers a shaped elytra recipe and guards it so that it produces its item only in the world
 * named arrakis and only when both bottom corners hold polluted refined spice. The recipe itself
 * accepts any orange dye there, so every crafting path re-checks the exact items: the grid
 * preview, the player's craft click and the automated crafter block. The recipe is removed and
 * re-added on each server load, and its discovery is cancelled.
 */
package com.welvelio.jarvis;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Crafter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerRecipeDiscoverEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Elytra: Arrakis-only crafting surface. */
final class CraftedFlight implements Listener {
    /**
     * ENGINE is the custom item id key, the same one ArrakisBrewing reads as ID.
     */
    static final NamespacedKey KEY = new NamespacedKey("welvelio", "elytra"), ENGINE
            = new NamespacedKey("executableitems", "ei-id");

    CraftedFlight(Plugin plugin) { Bukkit.getPluginManager().registerEvents(this, plugin); }

    /**
     * Exact, case-sensitive match on arrakis alone, narrower than ArrakisBrewing.arrakis, which
     * ignores case and accepts a second name.
     */
    static boolean world(String name) { return "arrakis".equals(name); }

    /**
     * Builds a new stack on each call, so every preview and recipe gets its own instance.
     */
    static ItemStack result() {
        ItemStack item = new ItemStack(Material.ELYTRA);
        var meta = item.getItemMeta();
        meta.displayName(Component.text("Elytra", NamedTextColor.DARK_PURPLE).decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Component.text("VERY RARE | MK XI", NamedTextColor.DARK_PURPLE)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("S1 \u00b7 FLIGHT EQUIPMENT", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.text("Forged above the sands. Made for distant skies.", NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, true)));
        // Tags the item with its custom id and with quality, mark, class and policy entries under
        // ItemMetadataOverlay's keys.
        PersistentDataContainer p = meta.getPersistentDataContainer();
        p.set(ENGINE, PersistentDataType.STRING, "dr_s1_elytra_crafted_v2");
        p.set(ItemMetadataOverlay.QUALITY, PersistentDataType.STRING, "very_rare");
        p.set(ItemMetadataOverlay.MARK, PersistentDataType.STRING, "11");
        p.set(ItemMetadataOverlay.CLASS, PersistentDataType.STRING, "flight-equipment");
        p.set(ItemMetadataOverlay.POLICY, PersistentDataType.STRING, "s1-item-metadata-v1");
        // The true flag lets the levels be set regardless of the enchantments' normal limits.
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        meta.addEnchant(Enchantment.MENDING, 1, true);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler public void loaded(ServerLoadEvent e) {
        Bukkit.removeRecipe(KEY);                 // replace any earlier registration on reload
        var r = new ShapedRecipe(KEY, result());
        // Netherite on the top corners, membranes at top and bottom centre, iron on either side of
        // a central diamond, and orange dye in the bottom corners.
        r.shape("NMN", "IDI", "CMC");
        r.setIngredient('N', Material.NETHERITE_INGOT); r.setIngredient('M', Material.PHANTOM_MEMBRANE);
        r.setIngredient('I', Material.IRON_INGOT); r.setIngredient('D', Material.DIAMOND);
        r.setIngredient('C', Material.ORANGE_DYE);
        // A false return from addRecipe makes the load handler throw.
        if (!Bukkit.addRecipe(r)) throw new IllegalStateException("Elytra recipe registration failed");
    }

    /**
     * Matches only the recipe under KEY; every other recipe passes the handlers unchanged.
     */
    private static boolean ours(Recipe r) { return r instanceof Keyed k && KEY.equals(k.getKey()); }

    /**
     * Requires orange dye whose custom id is polluted_refined_spice; plain orange dye fails.
     */
    private static boolean contaminated(ItemStack item) {
        return item != null && item.getType() == Material.ORANGE_DYE && item.hasItemMeta() && "polluted_refined_spice"
                .equals(item.getItemMeta().getPersistentDataContainer().get(ENGINE, PersistentDataType.STRING));
    }

    // Both bottom corners of the grid must hold polluted refined spice.
    private static boolean inputs(ItemStack[] a) {
        // Nine slots means a full 3x3 grid in row-major order, where indices 6 and 8 are the
        // bottom corners.
        return a.length == 9 && contaminated(a[6]) && contaminated(a[8]);
    }

    /**
     * Shows a fresh result only when both the world check and the spice check pass, and otherwise
     * empties the output slot.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void prepare(PrepareItemCraftEvent e) {
        if (ours(e.getRecipe())) e.getInventory().setResult(world(e.getView().getPlayer().getWorld().getName())
                && inputs(e.getInventory().getMatrix()) ? result() : null); }

    /**
     * Repeats both checks at the click, cancelling and clearing the output, so a result shown
     * earlier is not taken after the grid or world has changed.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void craft(CraftItemEvent e) {
        if (ours(e.getRecipe()) && (!world(e.getWhoClicked().getWorld().getName())
                || !inputs(e.getInventory().getMatrix()))) {
            e.setCancelled(true); e.getInventory().setResult(null); }
    }

    /**
     * The crafter's block state must be a Crafter whose contents pass the spice check, and the
     * world must match; otherwise the craft is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void automated(CrafterCraftEvent e) {
        if (ours(e.getRecipe()) && (!world(e.getBlock().getWorld().getName())
                || !(e.getBlock().getState() instanceof Crafter c) || !inputs(c.getInventory().getContents()))) {
            e.setCancelled(true); }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void discovery(PlayerRecipeDiscoverEvent e) {
        // Cancelling discovery keeps the recipe from being added to a player's recipe book.
        if (KEY.equals(e.getRecipe())) e.setCancelled(true); }
}
