// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.recipe.CookingBookCategory;

/** One input cooked into a result, with experience and a cooking time in ticks. */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    /**
     * Final here; Bukkit's recipe also has setExperience, setCookingTime and setInputChoice.
     */
    private final float experience;
    private final int cookingTime;
    private String group = "";
    private CookingBookCategory category = CookingBookCategory.MISC;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = Objects.requireNonNull(key);
        if (result.isEmpty()) throw new IllegalArgumentException("Recipe must have a non-empty result");
        this.result = result.clone();
        this.input = Objects.requireNonNull(input);
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    protected CookingRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        this(key, result, new RecipeChoice.MaterialChoice(source), experience, cookingTime);
    }

    /**
     * Returns the stored choice itself, where Bukkit hands out a clone.
     */
    public RecipeChoice getInputChoice() { return input; }
    public float getExperience() { return experience; }
    public int getCookingTime() { return cookingTime; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = Objects.requireNonNull(group); }
    public CookingBookCategory getCategory() { return category; }
    public void setCategory(CookingBookCategory category) { this.category = Objects.requireNonNull(category); }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
