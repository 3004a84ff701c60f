// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package io.papermc.paper.potion;

import java.util.Objects;
import java.util.function.Predicate;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

/** A custom brewing recipe: a bottle accepted by input plus an ingredient accepted by ingredient gives result. */
public class PotionMix implements Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input, ingredient;

    public PotionMix(NamespacedKey key, ItemStack result, RecipeChoice input, RecipeChoice ingredient) {
        this.key = Objects.requireNonNull(key);
        this.result = result.clone();
        this.input = Objects.requireNonNull(input);
        this.ingredient = Objects.requireNonNull(ingredient);
    }

    /** A choice accepting whatever the predicate accepts. */
    public static RecipeChoice createPredicateChoice(Predicate<? super ItemStack> predicate) {
        return predicate::test;
    }

    @Override public NamespacedKey getKey() { return key; }
    public ItemStack getResult() { return result.clone(); }
    public RecipeChoice getInput() { return input; }
    public RecipeChoice getIngredient() { return ingredient; }
}
