// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
