// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package io.papermc.paper.datacomponent.item;

import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

/** The attribute modifiers an item applies while worn or held. */
public final class ItemAttributeModifiers {
    private final List<Entry> modifiers;

    public ItemAttributeModifiers(List<Entry> modifiers) { this.modifiers = List.copyOf(modifiers); }

    public List<Entry> modifiers() { return modifiers; }

    /** One modifier of one attribute, applying in the slots of its group. */
    public record Entry(Attribute attribute, AttributeModifier modifier) {
        public EquipmentSlotGroup getGroup() { return modifier.getSlotGroup(); }
    }
}
