// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta;

import com.google.gson.JsonObject;

/** Meta of firework rockets: adds the flight power. */
public class FireworkMeta extends ItemMeta {
    private int power;

    FireworkMeta() {}

    public int getPower() { return power; }
    public void setPower(int value) {
        if (value < 0 || value > 255) throw new IllegalArgumentException("Power must be 0-255");
        power = value;
    }

    @Override protected JsonObject fields() {
        JsonObject o = super.fields();
        if (power != 0) o.addProperty("flight_duration", power);
        return o;
    }

    @Override public void read(JsonObject o) {
        super.read(o);
        if (o.has("flight_duration")) power = o.get("flight_duration").getAsInt();
    }
}
