// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.recipe;

/** The recipe book tab of a crafting recipe. */
public enum CraftingBookCategory { BUILDING, REDSTONE, EQUIPMENT, MISC }
