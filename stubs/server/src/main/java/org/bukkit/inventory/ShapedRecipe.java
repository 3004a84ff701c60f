// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe with a shape of up to 3x3 characters; a space is an empty cell. */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private LinkedHashMap<Character, RecipeChoice> ingredients = new LinkedHashMap<>();
    private String group = "";

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = Objects.requireNonNull(key);
        if (result.isEmpty()) throw new IllegalArgumentException("Recipe must have a non-empty result");
        this.result = result.clone();
    }

    /** Keeps the ingredients of characters that stay in the shape. */
    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        for (String row : shape)
            if (row.isEmpty() || row.length() > 3 || row.length() != shape[0].length())
                throw new IllegalArgumentException("Crafting rows should be 1, 2 or 3 characters, all the same length");
        LinkedHashMap<Character, RecipeChoice> next = new LinkedHashMap<>();
        for (String row : shape)
            for (char c : row.toCharArray()) if (c != ' ') next.put(c, ingredients.get(c));
        ingredients = next;
        return this;
    }

    public ShapedRecipe setIngredient(char c, Material material) { return setIngredient(c, new RecipeChoice.MaterialChoice(material)); }

    public ShapedRecipe setIngredient(char c, RecipeChoice choice) {
        if (!ingredients.containsKey(c)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + c);
        ingredients.put(c, choice);
        return this;
    }

    /** Each shape character's choice, in shape order; null for a character with none set. */
    public Map<Character, RecipeChoice> getChoiceMap() { return new LinkedHashMap<>(ingredients); }

    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = Objects.requireNonNull(group); }
}
