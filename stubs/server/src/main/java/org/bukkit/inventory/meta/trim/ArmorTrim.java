// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.inventory.meta.trim;

import java.util.Objects;

public final class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        // Null throws NullPointerException here; Bukkit throws IllegalArgumentException.
        this.material = Objects.requireNonNull(material);
        this.pattern = Objects.requireNonNull(pattern);
    }

    public TrimMaterial getMaterial() { return material; }
    public TrimPattern getPattern() { return pattern; }

    @Override public boolean equals(Object o) { return o instanceof ArmorTrim t && t.material == material && t.pattern == pattern; }
    @Override public int hashCode() { return Objects.hash(material, pattern); }
}
