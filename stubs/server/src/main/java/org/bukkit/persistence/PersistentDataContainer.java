// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.persistence;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;

/** Typed custom data on an item meta, entity or chunk. Keys are kept sorted, so copies and serialised forms are stable. */
public final class PersistentDataContainer {
    /** Every primitive type, in the order used to name a stored value's tag type. */
    public static final List<PersistentDataType.Primitive<?>> PRIMITIVES = List.of(
            (PersistentDataType.Primitive<?>) PersistentDataType.BYTE, (PersistentDataType.Primitive<?>) PersistentDataType.SHORT,
            (PersistentDataType.Primitive<?>) PersistentDataType.INTEGER, (PersistentDataType.Primitive<?>) PersistentDataType.LONG,
            (PersistentDataType.Primitive<?>) PersistentDataType.FLOAT, (PersistentDataType.Primitive<?>) PersistentDataType.DOUBLE,
            (PersistentDataType.Primitive<?>) PersistentDataType.STRING);
    private final TreeMap<NamespacedKey, Object> values = new TreeMap<>();

    public PersistentDataContainer() {}

    /** A detached copy (stand-in helper for meta copies). */
    public PersistentDataContainer(PersistentDataContainer source) { values.putAll(source.values); }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(Objects.requireNonNull(key), Objects.requireNonNull(type.toPrimitive(Objects.requireNonNull(value))));
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    /** Null when absent; IllegalArgumentException when the stored tag has another primitive type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value))
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C value = get(key, type);
        return value == null ? fallback : value;
    }

    public void remove(NamespacedKey key) { values.remove(key); }

    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    public boolean isEmpty() { return values.isEmpty(); }

    /** The stored primitive values by key, read-only (stand-in helper for serialisation). */
    public Map<NamespacedKey, Object> raw() { return java.util.Collections.unmodifiableMap(values); }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
