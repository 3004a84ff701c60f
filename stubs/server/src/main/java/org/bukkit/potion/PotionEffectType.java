// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The vanilla status effects, keyed minecraft:<lower-case constant name>. */
public final class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> ALL = new ArrayList<>();
    public static final PotionEffectType SPEED = of("SPEED"), SLOWNESS = of("SLOWNESS"), HASTE = of("HASTE"),
            MINING_FATIGUE = of("MINING_FATIGUE"), STRENGTH = of("STRENGTH"), INSTANT_HEALTH = of("INSTANT_HEALTH"),
            INSTANT_DAMAGE = of("INSTANT_DAMAGE"), JUMP_BOOST = of("JUMP_BOOST"), NAUSEA = of("NAUSEA"),
            REGENERATION = of("REGENERATION"), RESISTANCE = of("RESISTANCE"), FIRE_RESISTANCE = of("FIRE_RESISTANCE"),
            WATER_BREATHING = of("WATER_BREATHING"), INVISIBILITY = of("INVISIBILITY"), BLINDNESS = of("BLINDNESS"),
            NIGHT_VISION = of("NIGHT_VISION"), HUNGER = of("HUNGER"), WEAKNESS = of("WEAKNESS"), POISON = of("POISON"),
            WITHER = of("WITHER"), HEALTH_BOOST = of("HEALTH_BOOST"), ABSORPTION = of("ABSORPTION"),
            SATURATION = of("SATURATION"), GLOWING = of("GLOWING"), LEVITATION = of("LEVITATION"), LUCK = of("LUCK"),
            UNLUCK = of("UNLUCK"), SLOW_FALLING = of("SLOW_FALLING"), CONDUIT_POWER = of("CONDUIT_POWER"),
            DOLPHINS_GRACE = of("DOLPHINS_GRACE"), BAD_OMEN = of("BAD_OMEN"), HERO_OF_THE_VILLAGE = of("HERO_OF_THE_VILLAGE"),
            DARKNESS = of("DARKNESS"), TRIAL_OMEN = of("TRIAL_OMEN"), RAID_OMEN = of("RAID_OMEN"),
            WIND_CHARGED = of("WIND_CHARGED"), WEAVING = of("WEAVING"), OOZING = of("OOZING"), INFESTED = of("INFESTED");
    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }

    private static PotionEffectType of(String name) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
        ALL.add(type);
        return type;
    }

    /** Null when no effect has this key. */
    public static PotionEffectType getByKey(NamespacedKey key) {
        return ALL.stream().filter(t -> t.key.equals(key)).findFirst().orElse(null);
    }

    /**
     * Gives an unmodifiable list in declaration order, where Bukkit's values() returns an array.
     */
    public static List<PotionEffectType> values() { return List.copyOf(ALL); }

    @Override public NamespacedKey getKey() { return key; }
    public boolean isInstant() { return this == INSTANT_HEALTH || this == INSTANT_DAMAGE || this == SATURATION; }
    @Override public String toString() { return "PotionEffectType[" + key + "]"; }
}
