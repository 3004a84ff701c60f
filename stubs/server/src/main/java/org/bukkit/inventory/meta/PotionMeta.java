// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/** Meta of potions and tipped arrows: a base type plus custom effects. */
public class PotionMeta extends ItemMeta {
    private PotionType base;
    private ArrayList<PotionEffect> custom = new ArrayList<>();

    /**
     * Unlike Bukkit, where PotionMeta is an interface whose instances come from the item factory,
     * this stub is a concrete class with a package-private constructor.
     */
    PotionMeta() {}

    public boolean hasBasePotionType() { return base != null; }
    public PotionType getBasePotionType() { return base; }
    public void setBasePotionType(PotionType type) { base = type; }

    /** Replaces an effect of the same type only when overwrite is set; true when the list changed. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < custom.size(); i++)
            if (custom.get(i).getType() == effect.getType()) {
                if (!overwrite || custom.get(i).equals(effect)) return false;
                custom.set(i, effect);
                return true;
            }
        return custom.add(effect);
    }

    public boolean clearCustomEffects() { boolean had = !custom.isEmpty(); custom.clear(); return had; }

    /** The base type's effects followed by the custom ones. */
    public List<PotionEffect> getAllEffects() {
        List<PotionEffect> all = new ArrayList<>(base == null ? List.of() : base.getPotionEffects());
        all.addAll(custom);
        return all;
    }

    @Override public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.custom = new ArrayList<>(custom);
        return copy;
    }

    @Override protected JsonObject fields() {
        JsonObject o = super.fields();
        if (base != null) o.addProperty("potion", base.name());
        if (!custom.isEmpty()) {
            JsonArray effects = new JsonArray();
            for (PotionEffect e : custom) {
                JsonObject effect = new JsonObject();
                effect.addProperty("id", e.getType().getKey().toString());
                effect.addProperty("duration", e.getDuration());
                effect.addProperty("amplifier", e.getAmplifier());
                effect.addProperty("ambient", e.isAmbient());
                effect.addProperty("particles", e.hasParticles());
                effect.addProperty("icon", e.hasIcon());
                effects.add(effect);
            }
            o.add("custom_effects", effects);
        }
        return o;
    }

    @Override public void read(JsonObject o) {
        super.read(o);
        if (o.has("potion")) base = PotionType.valueOf(o.get("potion").getAsString());
        if (o.has("custom_effects"))
            o.getAsJsonArray("custom_effects").forEach(element -> {
                JsonObject e = element.getAsJsonObject();
                custom.add(new PotionEffect(PotionEffectType.getByKey(NamespacedKey.fromString(e.get("id").getAsString())),
                        e.get("duration").getAsInt(), e.get("amplifier").getAsInt(), e.get("ambient").getAsBoolean(),
                        e.get("particles").getAsBoolean(), e.get("icon").getAsBoolean()));
            });
    }
}
