/*
 * Fixed marks are copied in first and are not changed by recipes, and native marks seed only
 * materials that no recipe produces. Recipes then lower their results' marks in repeated passes
 * until a pass changes nothing. Native marks for outputs that no recipe could resolve are added
 * last, and quality turns a mark into a grade name.
 */
package com.welvelio.jarvis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Gives each crafted result one mark above its hardest ingredient (using the cheapest choice), repeated until stable. */
final class CraftingGrades {
    /**
     * Each list entry is one ingredient slot, and its set holds the interchangeable materials for
     * that slot.
     */
    record Recipe(String result, List<Set<String>> ingredients) {}

    static Map<String, Integer> resolve(Map<String, Integer> nativeMarks, Map<String, Integer> fixed,
            List<Recipe> recipes) {
        Set<String> outputs = new HashSet<>();
        for (var recipe : recipes) outputs.add(recipe.result());
        Map<String, Integer> marks = new HashMap<>(fixed);
        nativeMarks.forEach((material, mark) -> { if (!outputs.contains(material)) marks.putIfAbsent(material, mark); });
        boolean changed;
        do {
            changed = false;
            for (var recipe : recipes) {
                if (fixed.containsKey(recipe.result()) || recipe.ingredients().isEmpty()) continue;
                int input = -1;
                boolean ready = true;
                for (var choices : recipe.ingredients()) {
                    // 15 means unknown: a slot whose choices all lack a mark, or name only the
                    // result itself, makes the recipe wait for a later pass.
                    int best = 15;
                    for (String choice : choices) if (!choice.equals(recipe.result()) && marks.containsKey(choice))
                        best = Math.min(best, marks.get(choice));
                    if (best == 15) { ready = false; break; }
                    input = Math.max(input, best);
                }
                if (!ready) continue;
                // Slots {iron=2, gold=5} and {stick=1} give bests 2 and 1, so input is 2 and the
                // result gets mark 3; results are capped at 14.
                int complexity = Math.min(14, input + 1);
                int current = marks.getOrDefault(recipe.result(), 15);
                // A mark is only ever lowered, which is why the loop ends.
                if (complexity < current) { marks.put(recipe.result(), complexity); changed = true; }
            }
        } while (changed);
        nativeMarks.forEach(marks::putIfAbsent);
        return Map.copyOf(marks);
    }

    static String quality(int mark) {
        // Three marks per grade: 0-2 common, 3-5 uncommon, and so on up to 12-14 legendary.
        return List.of("common", "uncommon", "rare", "very_rare", "legendary").get(mark / 3);
    }
}
