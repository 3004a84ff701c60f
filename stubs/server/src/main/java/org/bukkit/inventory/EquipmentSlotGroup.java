// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.function.Predicate;

/** The slots in which an attribute modifier applies. */
public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    /**
     * Only single-slot groups here; Bukkit also defines multi-slot ones such as ANY, HAND and
     * ARMOR.
     */
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand", EnumSet.of(EquipmentSlot.HAND)),
            OFFHAND = new EquipmentSlotGroup("offhand", EnumSet.of(EquipmentSlot.OFF_HAND)),
            FEET = new EquipmentSlotGroup("feet", EnumSet.of(EquipmentSlot.FEET)),
            LEGS = new EquipmentSlotGroup("legs", EnumSet.of(EquipmentSlot.LEGS)),
            CHEST = new EquipmentSlotGroup("chest", EnumSet.of(EquipmentSlot.CHEST)),
            HEAD = new EquipmentSlotGroup("head", EnumSet.of(EquipmentSlot.HEAD)),
            BODY = new EquipmentSlotGroup("body", EnumSet.of(EquipmentSlot.BODY));
    private final String name;
    private final EnumSet<EquipmentSlot> slots;

    private EquipmentSlotGroup(String name, EnumSet<EquipmentSlot> slots) { this.name = name; this.slots = slots; }

    @Override public boolean test(EquipmentSlot slot) { return slots.contains(slot); }

    /** The single-slot group of an equipment slot. */
    public static EquipmentSlotGroup of(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> MAINHAND; case OFF_HAND -> OFFHAND; case FEET -> FEET; case LEGS -> LEGS;
            case CHEST -> CHEST; case HEAD -> HEAD; case BODY -> BODY;
        };
    }

    @Override public String toString() { return name; }
}
