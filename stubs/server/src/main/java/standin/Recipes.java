// Stand-in server part: the recipe registry behind Bukkit.addRecipe/removeRecipe/getRecipe/recipeIterator.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.inventory.recipe.CookingBookCategory;

/**
 * Keyed recipes in registration order, starting from a small vanilla set (the recipes the plug-ins
 * replace or grade: dried kelp block, food and ore cooking, a few crafting, stonecutting and
 * smithing recipes).
 */
public final class Recipes {
    private static final Map<NamespacedKey, Recipe> RECIPES = new LinkedHashMap<>();

    static {
        reset();
    }

    private Recipes() {}

    /** False when a recipe with this key is already registered. */
    public static synchronized boolean add(Recipe recipe) {
        NamespacedKey key = ((Keyed) recipe).getKey();
        if (RECIPES.containsKey(key)) return false;
        RECIPES.put(key, recipe);
        return true;
    }

    public static synchronized boolean remove(NamespacedKey key) { return RECIPES.remove(key) != null; }

    /**
     * Returns the very object passed to add, so later changes to it show through; the server keeps
     * its own converted recipe and builds a new Recipe object for each lookup.
     */
    public static synchronized Recipe get(NamespacedKey key) { return RECIPES.get(key); }

    /** Iterates a snapshot; remove() unregisters the recipe last returned. */
    public static synchronized Iterator<Recipe> iterator() {
        Iterator<Recipe> snapshot = new ArrayList<>(RECIPES.values()).iterator();
        return new Iterator<>() {
            private Recipe last;

            @Override public boolean hasNext() { return snapshot.hasNext(); }
            @Override public Recipe next() { return last = snapshot.next(); }
            @Override public void remove() { Recipes.remove(((Keyed) last).getKey()); }
        };
    }

    /** Back to the built-in vanilla recipes. */
    public static synchronized void reset() {
        RECIPES.clear();
        ShapedRecipe kelp = new ShapedRecipe(NamespacedKey.minecraft("dried_kelp_block"), new ItemStack(Material.DRIED_KELP_BLOCK));
        kelp.shape("###", "###", "###").setIngredient('#', Material.DRIED_KELP);
        add(kelp);
        add(new ShapelessRecipe(NamespacedKey.minecraft("dried_kelp"), new ItemStack(Material.DRIED_KELP, 9))
                .addIngredient(Material.DRIED_KELP_BLOCK));
        // Food: furnace 200 ticks, smoker 100, campfire 600, all in the food tab.
        food("cooked_beef", Material.BEEF, 0.35f);
        food("cooked_porkchop", Material.PORKCHOP, 0.35f);
        food("cooked_chicken", Material.CHICKEN, 0.35f);
        food("cooked_mutton", Material.MUTTON, 0.35f);
        food("cooked_rabbit", Material.RABBIT, 0.35f);
        food("cooked_cod", Material.COD, 0.35f);
        food("cooked_salmon", Material.SALMON, 0.35f);
        food("baked_potato", Material.POTATO, 0.35f);
        food("dried_kelp", Material.KELP, 0.1f);
        // Ores: furnace and blast furnace, misc tab, grouped by result.
        ore("iron_ingot", Material.RAW_IRON, 0.7f);
        ore("gold_ingot", Material.RAW_GOLD, 1f);
        ore("copper_ingot", Material.RAW_COPPER, 0.7f);
        ore("netherite_scrap", Material.ANCIENT_DEBRIS, 2f);
        // Crafting.
        ShapedRecipe gold = new ShapedRecipe(NamespacedKey.minecraft("gold_ingot_from_nuggets"), new ItemStack(Material.GOLD_INGOT));
        gold.shape("###", "###", "###").setIngredient('#', Material.GOLD_NUGGET);
        gold.setGroup("gold_ingot");
        add(gold);
        ShapelessRecipe netherite = new ShapelessRecipe(NamespacedKey.minecraft("netherite_ingot"), new ItemStack(Material.NETHERITE_INGOT))
                .addIngredient(4, Material.NETHERITE_SCRAP).addIngredient(4, Material.GOLD_INGOT);
        netherite.setGroup("netherite_ingot");
        add(netherite);
        ShapedRecipe template = new ShapedRecipe(NamespacedKey.minecraft("netherite_upgrade_smithing_template"),
                new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 2));
        template.shape("#S#", "#C#", "###").setIngredient('#', Material.DIAMOND)
                .setIngredient('S', Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE).setIngredient('C', Material.NETHERRACK);
        add(template);
        add(new ShapelessRecipe(NamespacedKey.minecraft("orange_dye_from_red_yellow"), new ItemStack(Material.ORANGE_DYE, 2))
                .addIngredient(Material.RED_DYE).addIngredient(Material.YELLOW_DYE));
        String[][] shapes = {{"X", "X", "#"}, {"X", "#", "#"}, {"XXX", " # ", " # "}, {"XX", "X#", " #"}, {"XX", " #", " #"}};
        String[] tools = {"SWORD", "SHOVEL", "PICKAXE", "AXE", "HOE"};
        String[][] armour = {{"XXX", "X X"}, {"X X", "XXX", "XXX"}, {"XXX", "X X", "X X"}, {"X X", "X X"}};
        String[] pieces = {"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"};
        for (String tier : new String[] {"IRON", "GOLDEN", "DIAMOND"}) {
            Material metal = tier.equals("IRON") ? Material.IRON_INGOT : tier.equals("GOLDEN") ? Material.GOLD_INGOT : Material.DIAMOND;
            for (int i = 0; i < tools.length; i++) crafted(tier + "_" + tools[i], shapes[i], metal);
            for (int i = 0; i < pieces.length; i++) crafted(tier + "_" + pieces[i], armour[i], metal);
        }
        for (String kind : List.of("SWORD", "SHOVEL", "PICKAXE", "AXE", "HOE", "HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"))
            add(new SmithingTransformRecipe(NamespacedKey.minecraft("netherite_" + kind.toLowerCase(Locale.ROOT) + "_smithing"),
                    new ItemStack(Material.valueOf("NETHERITE_" + kind)),
                    new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                    new RecipeChoice.MaterialChoice(Material.valueOf("DIAMOND_" + kind)),
                    new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT)));
        // Stonecutting.
        add(new StonecuttingRecipe(NamespacedKey.minecraft("stone_slab_from_stone_stonecutting"), new ItemStack(Material.STONE_SLAB, 2), Material.STONE));
        add(new StonecuttingRecipe(NamespacedKey.minecraft("stone_bricks_from_stone_stonecutting"), new ItemStack(Material.STONE_BRICKS), Material.STONE));
        add(new StonecuttingRecipe(NamespacedKey.minecraft("cobblestone_stairs_from_cobblestone_stonecutting"),
                new ItemStack(Material.COBBLESTONE_STAIRS), Material.COBBLESTONE));
    }

    private static void crafted(String result, String[] shape, Material metal) {
        ShapedRecipe recipe = new ShapedRecipe(NamespacedKey.minecraft(result.toLowerCase(Locale.ROOT)), new ItemStack(Material.valueOf(result)));
        recipe.shape(shape).setIngredient('X', metal);
        if (String.join("", shape).indexOf('#') >= 0) recipe.setIngredient('#', Material.STICK);
        add(recipe);
    }

    private static void food(String result, Material input, float xp) {
        ItemStack out = new ItemStack(Material.valueOf(result.toUpperCase(Locale.ROOT)));
        cook(new FurnaceRecipe(NamespacedKey.minecraft(result), out, input, xp, 200), "", CookingBookCategory.FOOD);
        cook(new SmokingRecipe(NamespacedKey.minecraft(result + "_from_smoking"), out, input, xp, 100), "", CookingBookCategory.FOOD);
        cook(new CampfireRecipe(NamespacedKey.minecraft(result + "_from_campfire_cooking"), out, input, xp, 600), "", CookingBookCategory.FOOD);
    }

    private static void ore(String result, Material input, float xp) {
        ItemStack out = new ItemStack(Material.valueOf(result.toUpperCase(Locale.ROOT)));
        String from = "_from_" + input.name().toLowerCase(Locale.ROOT);
        cook(new FurnaceRecipe(NamespacedKey.minecraft(result + "_from_smelting" + from), out, input, xp, 200), result, CookingBookCategory.MISC);
        cook(new BlastingRecipe(NamespacedKey.minecraft(result + "_from_blasting" + from), out, input, xp, 100), result, CookingBookCategory.MISC);
    }

    private static void cook(CookingRecipe<?> recipe, String group, CookingBookCategory category) {
        recipe.setGroup(group);
        recipe.setCategory(category);
        add(recipe);
    }
}
