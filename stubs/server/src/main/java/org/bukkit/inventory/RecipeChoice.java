// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

/** What a recipe slot accepts. */
public interface RecipeChoice extends Predicate<ItemStack> {
    /** Any item of one of the materials, whatever its meta. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) { this(List.of(choices)); }

        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = List.copyOf(choices);
        }

        public List<Material> getChoices() { return choices; }
        @Override public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
        @Override public boolean equals(Object o) { return o instanceof MaterialChoice m && m.choices.equals(choices); }
        @Override public int hashCode() { return choices.hashCode(); }
    }

    /** Only items similar to one of the given stacks (same type and meta). */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) { this(List.of(choices)); }

        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = choices.stream().map(ItemStack::clone).toList();
        }

        /** Copies of the accepted stacks. */
        public List<ItemStack> getChoices() { return choices.stream().map(ItemStack::clone).toList(); }
        @Override public boolean test(ItemStack item) { return choices.stream().anyMatch(c -> c.isSimilar(item)); }
        @Override public boolean equals(Object o) { return o instanceof ExactChoice e && e.choices.equals(choices); }
        @Override public int hashCode() { return choices.hashCode(); }
    }
}
