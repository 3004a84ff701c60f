/*
 * When the wood_cutting plugin is enabled at server load, fills gaps in stonecutter recipes for
 * each wood type. It first indexes every existing stonecutting input:output pair, then tries each
 * log-like input, plain and stripped, against a fixed product table. It registers a recipe only
 * for pairs not yet covered and logs the count. Names are assembled as strings and resolved with
 * matchMaterial, so combinations absent from the running game are skipped.
 */
package com.welvelio.jarvis;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.plugin.Plugin;

final class WoodcuttingSupport implements Listener {
    private final Plugin plugin;
    WoodcuttingSupport(Plugin plugin) { this.plugin = plugin; Bukkit.getPluginManager().registerEvents(this, plugin); }
    /** Adds stonecutter recipes for wood inputs and outputs not already covered by an existing stonecutting recipe. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void loaded(ServerLoadEvent event) {
        // Does nothing unless a plugin named wood_cutting is enabled at this moment.
        if (!Bukkit.getPluginManager().isPluginEnabled("wood_cutting")) return;
        var existing = new HashSet<String>(); var recipes = Bukkit.recipeIterator();
        // Only MaterialChoice inputs are indexed, keyed as INPUT:OUTPUT material names, so recipes
        // with other choice types never block a complement.
        while (recipes.hasNext()) { var recipe = recipes.next(); if (recipe instanceof StonecuttingRecipe stone && stone.getInputChoice() instanceof RecipeChoice.MaterialChoice choice) for (var source : choice.getChoices()) existing.add(source + ":" + stone.getResult().getType()); }
        var products = new LinkedHashMap<String, Integer>();
        // Output count per input block; insertion order fixes the order in which products are
        // attempted.
        products.put("PLANKS", 4); products.put("STAIRS", 4); products.put("SLAB", 8); products.put("FENCE", 3); products.put("FENCE_GATE", 1); products.put("DOOR", 2); products.put("TRAPDOOR", 2); products.put("PRESSURE_PLATE", 2); products.put("BUTTON", 4); products.put("SIGN", 2);
        int added = 0;
        for (var wood : List.of("OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "DARK_OAK", "MANGROVE", "CHERRY", "PALE_OAK", "CRIMSON", "WARPED", "BAMBOO")) {
            // Bamboo uses BAMBOO_BLOCK, the nether woods STEM and HYPHAE, the rest LOG and WOOD;
            // with the stripped prefix each non-bamboo wood tries up to four inputs.
            var logs = wood.equals("BAMBOO") ? new String[] { "BLOCK" } : wood.equals("CRIMSON") || wood.equals("WARPED") ? new String[] { "STEM", "HYPHAE" } : new String[] { "LOG", "WOOD" };
            for (var log : logs) for (var prefix : List.of("", "STRIPPED_")) {
                var input = Material.matchMaterial(prefix + wood + "_" + log); if (input == null) continue;
                for (var product : products.entrySet()) {
                    var output = Material.matchMaterial(wood + "_" + product.getKey()); if (output == null || existing.contains(input + ":" + output)) continue;
                    // Bamboo yields half, at least one: SLAB 8 gives 4, FENCE_GATE 1 gives max(1,
                    // 0) = 1.
                    int amount = wood.equals("BAMBOO") ? Math.max(1, product.getValue() / 2) : product.getValue();
                    // One key per pair, e.g. welvelio:woodcutting/oak_log/oak_planks.
                    var key = new NamespacedKey("welvelio", "woodcutting/" + input.name().toLowerCase(Locale.ROOT) + "/" + output.name().toLowerCase(Locale.ROOT));
                    // Skips keys already registered, as on a repeat load event.
                    if (Bukkit.getRecipe(key) != null) continue;
                    // added counts only recipes the server accepted.
                    if (Bukkit.addRecipe(new StonecuttingRecipe(key, new ItemStack(output, amount), input))) { existing.add(input + ":" + output); added++; }
                }
            }
        }
        plugin.getLogger().info("WoodCutting native recipe complements registered: " + added);
    }
}
