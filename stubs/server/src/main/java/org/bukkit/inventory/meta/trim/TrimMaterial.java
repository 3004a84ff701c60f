// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta.trim;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The armour trim materials, keyed minecraft:<name>; Registry.TRIM_MATERIAL looks them up. */
public final class TrimMaterial implements Keyed {
    private static final List<TrimMaterial> ALL = new ArrayList<>();
    public static final TrimMaterial
            QUARTZ = of("quartz"), IRON = of("iron"), NETHERITE = of("netherite"), REDSTONE = of("redstone"),
            COPPER = of("copper"), GOLD = of("gold"), EMERALD = of("emerald"), DIAMOND = of("diamond"),
            LAPIS = of("lapis"), AMETHYST = of("amethyst"), RESIN = of("resin");
    private final NamespacedKey key;

    private TrimMaterial(NamespacedKey key) { this.key = key; }

    private static TrimMaterial of(String name) {
        TrimMaterial value = new TrimMaterial(NamespacedKey.minecraft(name));
        ALL.add(value);
        return value;
    }

    public static List<TrimMaterial> values() { return List.copyOf(ALL); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.toString(); }
}
