// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import net.kyori.adventure.text.format.NamedTextColor;

/** An item's rarity, shown as the colour of its name. */
public enum ItemRarity {
    COMMON(NamedTextColor.WHITE), UNCOMMON(NamedTextColor.YELLOW), RARE(NamedTextColor.AQUA), EPIC(NamedTextColor.LIGHT_PURPLE);

    private final NamedTextColor color;

    ItemRarity(NamedTextColor color) { this.color = color; }

    public NamedTextColor color() { return color; }
}
