// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An item data component; ItemStack.getData reads the valued ones. */
public interface DataComponentType extends Keyed {
    /** A component carrying a value of type T. */
    final class Valued<T> implements DataComponentType {
        private final NamespacedKey key;

        Valued(String key) { this.key = NamespacedKey.minecraft(key); }

        @Override public NamespacedKey getKey() { return key; }
        @Override public String toString() { return key.toString(); }
    }
}
