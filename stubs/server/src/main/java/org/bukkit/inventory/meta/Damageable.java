// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta;

/** Wear on an item; every ItemMeta implements it. */
public interface Damageable {
    int getDamage();
    void setDamage(int damage);
    boolean hasDamage();
}
