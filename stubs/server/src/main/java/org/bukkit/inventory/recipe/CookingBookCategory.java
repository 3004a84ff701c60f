// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.recipe;

/** The recipe book tab of a cooking recipe. */
public enum CookingBookCategory { FOOD, BLOCKS, MISC }
