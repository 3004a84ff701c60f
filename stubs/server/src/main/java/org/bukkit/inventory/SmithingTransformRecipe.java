// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A smithing table recipe: template + base + addition turns the base into the result. */
public class SmithingTransformRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice template, base, addition;

    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base, RecipeChoice addition) {
        this.key = Objects.requireNonNull(key);
        this.result = result.clone();
        this.template = template;
        this.base = base;
        this.addition = addition;
    }

    public RecipeChoice getTemplate() { return template; }
    public RecipeChoice getBase() { return base; }
    public RecipeChoice getAddition() { return addition; }
    @Override public ItemStack getResult() { return result.clone(); }
    @Override public NamespacedKey getKey() { return key; }
}
