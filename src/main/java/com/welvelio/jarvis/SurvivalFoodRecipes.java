/*
 * Once the server has loaded, builds smoker recipes from a bundled JSON policy and adds a
 * shapeless recipe that turns one water bucket into six stamped water vials. Result and input
 * stacks come from an external item plugin, reached by reflection. Crafting listeners allow spice
 * recipes only with real spice among the ingredients, and the vial recipe only with qualifying
 * water in an Arrakis world. They clear the preview result, cancel manual crafts and cancel
 * crafter-block crafts. Water buckets filled outside Arrakis are tagged with their origin world
 * and stamped.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Crafter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.plugin.Plugin;

/** Registers complete SCore smoker projections while keeping cooking mechanics in Minecraft. */
final class SurvivalFoodRecipes implements Listener {
    private final Plugin plugin;
    private final ItemMetadataOverlay metadata;
    /**
     * Key of the single bucket-to-vials shapeless recipe; importedRecipe also uses it to recognise
     * that recipe.
     */
    private static final NamespacedKey VIALS = new NamespacedKey("welvelio", "imported_water_vials");

    SurvivalFoodRecipes(Plugin plugin, ItemMetadataOverlay metadata) {
        this.plugin = plugin; this.metadata = metadata;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void loaded(ServerLoadEvent event) {
        try (InputStream stream = plugin.getResource("survival-food-recipes.json")) {
            if(stream == null) throw new IOException("Missing smoker projection policy");
            JsonObject policy = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only version 1 is accepted; anything else aborts before any recipe is touched.
            if(policy.get("version").getAsInt() != 1) throw new IOException("Unsupported food policy");
            for(JsonElement element: policy.getAsJsonArray("smoker")) {
                JsonObject spec = element.getAsJsonObject(); String id=spec.get("id").getAsString();
                NamespacedKey key = new NamespacedKey("welvelio", id);
                // The amount must fit one stack, 1 to 64, before it becomes the result size.
                int amount=spec.get("amount").getAsInt(); if(amount < 1 || amount > 64) throw new IOException("Invalid smoker quantity");
                ItemStack result = nativeItem(spec.get("result").getAsString()); result.setAmount(amount);
                metadata.stamp(result);
                ArrayList<ItemStack> variants = new ArrayList<>();
                // ExactChoice compares item meta, so every variant a player might hold is listed:
                // raw, stamped, and stamped with each of six origin worlds, for both sources,
                // which makes 2 × 8 = 16 stacks.
                for(ItemStack input: List.of(nativeItem(spec.get("input").getAsString()),
                        Bukkit.getItemFactory().createItemStack(spec.get("inputCommand").getAsString()))) {
                    variants.add(input.clone());
                    ItemStack stamped = input.clone();
                    metadata.stamp(stamped);
                    variants.add(stamped);
                    for(String world : List.of("lobby", "arrakis", "caladan", "giedi-prime", "kaitain", "sigma-draconis-iv")) {
                        ItemStack created=input.clone();
                        ItemOrigin.created(created, world);
                        metadata.stamp(created);
                        variants.add(created);
                    }
                }
                // The key is removed first so a repeated load replaces the recipe instead of
                // colliding with it; 0.35 is the experience and 100 the cook time in ticks.
                Bukkit.removeRecipe(key);
                if(!Bukkit.addRecipe(new SmokingRecipe(key, result, new RecipeChoice.ExactChoice(variants), 0.35f, 100)))
                    throw new IOException("Native smoker recipe rejected: "+id);
            }
            plugin.getLogger().info("Survival food smoker recipes registered; native fuel, hoppers and shift extraction retained.");

            // The single bucket ingredient yields six stamped vials.
            ItemStack vials = nativeItem("jerboa_water_vial"); metadata.stamp(vials); vials.setAmount(6);
            Bukkit.removeRecipe(VIALS);
            ShapelessRecipe imported = new ShapelessRecipe(VIALS, vials);
            imported.addIngredient(Material.WATER_BUCKET);
            if(!Bukkit.addRecipe(imported)) throw new IOException("Imported water recipe rejected");
        } catch(IOException | ReflectiveOperationException | RuntimeException failure) {
            throw new IllegalStateException("Survival food recipe projection unavailable", failure);
        }
    }

    /**
     * Resolves the external item manager by reflection through that plugin's own class loader,
     * looks the id up and builds one item with empty options. It throws
     * ReflectiveOperationException when the plugin is absent or disabled, or when the id is
     * unknown.
     */
    ItemStack nativeItem(String id) throws ReflectiveOperationException {
        Plugin score=Bukkit.getPluginManager().getPlugin("SCore");
        if(score == null || !score.isEnabled()) throw new ReflectiveOperationException("Native item engine unavailable");
        ClassLoader loader=score.getClass().getClassLoader();
        Object manager=loader.loadClass("com.ssomar.score.api.executableitems.ExecutableItemsAPI")
            .getMethod("getExecutableItemsManager").invoke(null);
        Class<?> managerType=loader.loadClass("com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface");
        Optional<?> definition=(Optional<?>)managerType.getMethod("getExecutableItem", String.class)
            .invoke(manager,id);
        if(definition.isEmpty()) throw new ReflectiveOperationException("Missing native food: "+id);
        return (ItemStack)loader.loadClass("com.ssomar.score.api.executableitems.config.ExecutableItemInterface")
            .getMethod("buildItem", int.class, Optional.class, Optional.class).invoke(definition.get(),1,Optional.empty(),Optional.empty());
    }

    /**
     * Matches only the eight listed keys in the executablecrafting namespace, including both plain
     * and smuggled versions.
     */
    private static boolean spiceRecipe(Recipe recipe) {
        return recipe instanceof Keyed keyed && keyed.getKey().getNamespace().equals("executablecrafting")
            && Set.of("spice_paste","spice_paste_smuggled","spice_dough","spice_dough_smuggled",
                "weirding_module","weirding_module_smuggled","dunesponge","dunesponge_smuggled")
                .contains(keyed.getKey().getKey());
    }

    /**
     * True when any slot holds spice that counts as a guild or smuggler sale.
     */
    static boolean hasRealSpice(ItemStack[] ingredients) {
        return Arrays.stream(ingredients).anyMatch(item -> ExchangeInventory.saleSpice(item,"guild") || ExchangeInventory.saleSpice(item,"smuggler"));
    }

    private static boolean importedRecipe(Recipe recipe) {
        return recipe instanceof Keyed keyed && VIALS.equals(keyed.getKey());
    }

    /**
     * Requires a water bucket that ArrakisBrewing.imported accepts, that has meta, and that
     * carries neither the executable item id nor the finite Arrakis water tag.
     */
    private static boolean importedWater(ItemStack[] ingredients) {
        return Arrays.stream(ingredients).anyMatch(item -> item != null && item.getType() == Material.WATER_BUCKET
            && ArrakisBrewing.imported(item) && item.hasItemMeta()
            && !item.getItemMeta().getPersistentDataContainer().has(new NamespacedKey("executableitems","ei-id"))
            && !item.getItemMeta().getPersistentDataContainer().has(new NamespacedKey("welvelio","finite_arrakis_water")));
    }

    /**
     * Recipes that are neither spice nor vial always pass; the vial recipe also needs a world that
     * ArrakisBrewing.arrakis accepts.
     */
    static boolean valid(Recipe recipe, ItemStack[] ingredients, String world) {
        return (!spiceRecipe(recipe) || hasRealSpice(ingredients))
            && (!importedRecipe(recipe) || ArrakisBrewing.arrakis(world) && importedWater(ingredients));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void prepare(PrepareItemCraftEvent event) {
        Location location=event.getInventory().getLocation();
        // Uses the inventory's own world when it has a location, otherwise falls back to the
        // viewing player's world.
        String world=location != null ? location.getWorld().getName() : event.getView().getPlayer().getWorld().getName();
        // Clearing the result only hides the output, so craft checks the recipe again on the
        // actual click.
        if(!valid(event.getRecipe(), event.getInventory().getMatrix(), world)) event.getInventory().setResult(null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void craft(CraftItemEvent event) {
        if(!valid(event.getRecipe(), event.getInventory().getMatrix(), event.getWhoClicked().getWorld().getName()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void automated(CrafterCraftEvent event) {
        // Only spice and vial recipes are checked, and the craft is also cancelled when the block
        // state is no longer a Crafter.
        if((spiceRecipe(event.getRecipe()) || importedRecipe(event.getRecipe())) && (!(event.getBlock().getState() instanceof Crafter crafter) || !valid(event.getRecipe(),
            crafter.getInventory().getContents(), event.getBlock().getWorld().getName()))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void waterOrigin(PlayerBucketFillEvent event) {
        ItemStack result=event.getItemStack();
        // Only water buckets filled outside Arrakis are tagged, and setItemStack hands the
        // modified stack back to the event.
        if(result != null && result.getType() == Material.WATER_BUCKET && !ArrakisBrewing.arrakis(event.getPlayer().getWorld().getName())) {
            ItemOrigin.created(result,event.getPlayer().getWorld().getName()); metadata.stamp(result); event.setItemStack(result);
        }
    }
}
