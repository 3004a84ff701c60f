// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

/** The keyed values of one kind, looked up by key. */
public final class Registry<T extends Keyed> {
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Enchantment.values());
    public static final Registry<TrimPattern> TRIM_PATTERN = new Registry<>(TrimPattern.values());
    public static final Registry<TrimMaterial> TRIM_MATERIAL = new Registry<>(TrimMaterial.values());
    private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

    private Registry(List<T> all) {
        for (T value : all) values.put(value.getKey(), value);
    }

    /** Null when nothing has this key. */
    public T get(NamespacedKey key) { return values.get(key); }
}
