// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ItemAttributeModifiers;

import org.bukkit.inventory.ItemRarity;

/** The components the plug-ins read; ItemStack.getData gives the item's value or its type's default. */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<ItemRarity> RARITY = new DataComponentType.Valued<>("rarity");
    public static final DataComponentType.Valued<Integer> MAX_DAMAGE = new DataComponentType.Valued<>("max_damage");
    public static final DataComponentType.Valued<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType.Valued<>("attribute_modifiers");

    private DataComponentTypes() {}
}
