// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The vanilla enchantments, keyed minecraft:<lower-case constant name>; Registry.ENCHANTMENT looks them up. */
public final class Enchantment implements Keyed {
    private static final List<Enchantment> ALL = new ArrayList<>();
    /**
     * The constants are built here with a fixed key and maximum level, whereas in Paper each is
     * looked up by key from the server's enchantment registry.
     */
    public static final Enchantment PROTECTION = of("PROTECTION", 4), FIRE_PROTECTION = of("FIRE_PROTECTION", 4),
            FEATHER_FALLING = of("FEATHER_FALLING", 4), BLAST_PROTECTION = of("BLAST_PROTECTION", 4),
            PROJECTILE_PROTECTION = of("PROJECTILE_PROTECTION", 4), RESPIRATION = of("RESPIRATION", 3),
            AQUA_AFFINITY = of("AQUA_AFFINITY", 1), THORNS = of("THORNS", 3), DEPTH_STRIDER = of("DEPTH_STRIDER", 3),
            FROST_WALKER = of("FROST_WALKER", 2), BINDING_CURSE = of("BINDING_CURSE", 1), SOUL_SPEED = of("SOUL_SPEED", 3),
            SWIFT_SNEAK = of("SWIFT_SNEAK", 3), SHARPNESS = of("SHARPNESS", 5), SMITE = of("SMITE", 5),
            BANE_OF_ARTHROPODS = of("BANE_OF_ARTHROPODS", 5), KNOCKBACK = of("KNOCKBACK", 2), FIRE_ASPECT = of("FIRE_ASPECT", 2),
            LOOTING = of("LOOTING", 3), SWEEPING_EDGE = of("SWEEPING_EDGE", 3), EFFICIENCY = of("EFFICIENCY", 5),
            SILK_TOUCH = of("SILK_TOUCH", 1), UNBREAKING = of("UNBREAKING", 3), FORTUNE = of("FORTUNE", 3),
            POWER = of("POWER", 5), PUNCH = of("PUNCH", 2), FLAME = of("FLAME", 1), INFINITY = of("INFINITY", 1),
            LUCK_OF_THE_SEA = of("LUCK_OF_THE_SEA", 3), LURE = of("LURE", 3), LOYALTY = of("LOYALTY", 3),
            IMPALING = of("IMPALING", 5), RIPTIDE = of("RIPTIDE", 3), CHANNELING = of("CHANNELING", 1),
            MULTISHOT = of("MULTISHOT", 1), QUICK_CHARGE = of("QUICK_CHARGE", 3), PIERCING = of("PIERCING", 4),
            DENSITY = of("DENSITY", 5), BREACH = of("BREACH", 4), WIND_BURST = of("WIND_BURST", 3),
            MENDING = of("MENDING", 1), VANISHING_CURSE = of("VANISHING_CURSE", 1);
    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) { this.key = key; this.maxLevel = maxLevel; }

    private static Enchantment of(String name, int maxLevel) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)), maxLevel);
        ALL.add(e);
        return e;
    }

    /** Every vanilla enchantment (stand-in helper that fills the registry). */
    public static List<Enchantment> values() { return List.copyOf(ALL); }

    @Override public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    public int getStartLevel() { return 1; }
    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
