// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** One input cut into a result in a stonecutter. */
public class StonecuttingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private String group = "";

    public StonecuttingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        this.key = Objects.requireNonNull(key);
        if (result.isEmpty()) throw new IllegalArgumentException("Recipe must have a non-empty result");
        this.result = result.clone();
        this.input = Objects.requireNonNull(input);
    }

    public StonecuttingRecipe(NamespacedKey key, ItemStack result, Material source) {
        this(key, result, new RecipeChoice.MaterialChoice(source));
    }

    /**
     * Returns the stored choice itself, whereas Bukkit returns a clone, so changing the returned
     * choice here changes the recipe.
     */
    public RecipeChoice getInputChoice() { return input; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = Objects.requireNonNull(group); }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
