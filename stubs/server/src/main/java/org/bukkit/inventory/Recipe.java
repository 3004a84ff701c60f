// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

/** A way to make an item; the registry (Bukkit.addRecipe) holds the keyed ones. */
public interface Recipe {
    /** A copy of what the recipe makes. */
    ItemStack getResult();
}
