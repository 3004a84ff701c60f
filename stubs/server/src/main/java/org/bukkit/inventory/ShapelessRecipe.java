// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe of up to nine ingredients in any cells. */
public class ShapelessRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();
    private String group = "";

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = Objects.requireNonNull(key);
        if (result.isEmpty()) throw new IllegalArgumentException("Recipe must have a non-empty result");
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(Material material) { return addIngredient(1, material); }

    /**
     * Adds one choice at a time, so a count that passes nine adds some choices before throwing;
     * Bukkit checks the total first and then adds none.
     */
    public ShapelessRecipe addIngredient(int count, Material material) {
        for (int i = 0; i < count; i++) addIngredient(new RecipeChoice.MaterialChoice(material));
        return this;
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        if (ingredients.size() >= 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        ingredients.add(Objects.requireNonNull(choice));
        return this;
    }

    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(ingredients); }

    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = Objects.requireNonNull(group); }
}
