// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The entity attributes that item modifiers change. */
public final class Attribute implements Keyed {
    public static final Attribute ARMOR = new Attribute("armor"), ARMOR_TOUGHNESS = new Attribute("armor_toughness"),
            KNOCKBACK_RESISTANCE = new Attribute("knockback_resistance"), ATTACK_DAMAGE = new Attribute("attack_damage"),
            ATTACK_SPEED = new Attribute("attack_speed");
    private final NamespacedKey key;

    private Attribute(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.toString(); }
}
