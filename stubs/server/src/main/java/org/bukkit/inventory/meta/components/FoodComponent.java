// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta.components;

import java.util.Objects;

/** An item's food override; ItemMeta.getFood hands out copies. */
public final class FoodComponent {
    private int nutrition;
    private float saturation;
    private boolean canAlwaysEat;

    public FoodComponent(int nutrition, float saturation, boolean canAlwaysEat) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.canAlwaysEat = canAlwaysEat;
    }

    public int getNutrition() { return nutrition; }
    /**
     * Any value is stored here, negative included; Bukkit's implementation rejects negative
     * nutrition.
     */
    public void setNutrition(int nutrition) { this.nutrition = nutrition; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public boolean canAlwaysEat() { return canAlwaysEat; }
    public void setCanAlwaysEat(boolean canAlwaysEat) { this.canAlwaysEat = canAlwaysEat; }

    @Override public boolean equals(Object o) {
        return o instanceof FoodComponent f && f.nutrition == nutrition && f.saturation == saturation && f.canAlwaysEat == canAlwaysEat;
    }
    @Override public int hashCode() { return Objects.hash(nutrition, saturation, canAlwaysEat); }
}
