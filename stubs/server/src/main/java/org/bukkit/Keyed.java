// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

/** Anything with a namespaced key: recipes, materials, enchantments, registry entries. */
public interface Keyed {
    NamespacedKey getKey();
}
