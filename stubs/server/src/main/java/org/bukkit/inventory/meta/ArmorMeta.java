// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta;

import com.google.gson.JsonObject;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.meta.trim.ArmorTrim;

/** Meta of armour pieces: adds the trim. */
public class ArmorMeta extends ItemMeta {
    /**
     * Only a setter is given here: Paper's getTrim and hasTrim are absent, so the trim shows only
     * in equality and the stored form.
     */
    private ArmorTrim trim;

    ArmorMeta() {}

    public void setTrim(ArmorTrim value) { trim = value; }

    @Override protected JsonObject fields() {
        JsonObject o = super.fields();
        if (trim != null) {
            JsonObject t = new JsonObject();
            t.addProperty("material", trim.getMaterial().getKey().toString());
            t.addProperty("pattern", trim.getPattern().getKey().toString());
            o.add("trim", t);
        }
        return o;
    }

    @Override public void read(JsonObject o) {
        super.read(o);
        if (o.has("trim")) {
            JsonObject t = o.getAsJsonObject("trim");
            trim = new ArmorTrim(Registry.TRIM_MATERIAL.get(NamespacedKey.fromString(t.get("material").getAsString())),
                    Registry.TRIM_PATTERN.get(NamespacedKey.fromString(t.get("pattern").getAsString())));
        }
    }
}
