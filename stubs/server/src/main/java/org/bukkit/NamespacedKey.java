// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** A "namespace:key" pair; the namespace is [a-z0-9._-], the key [a-z0-9/._-]. */
public final class NamespacedKey implements Comparable<NamespacedKey> {
    public static final String MINECRAFT = "minecraft";
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !namespace.matches("[a-z0-9._-]+"))
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !key.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key", or a bare key in the minecraft namespace; null when either part is invalid. */
    public static NamespacedKey fromString(String value) {
        int colon = value.indexOf(':');
        try {
            return colon < 0 ? minecraft(value) : new NamespacedKey(colon == 0 ? MINECRAFT : value.substring(0, colon), value.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
    @Override public int compareTo(NamespacedKey o) { return toString().compareTo(o.toString()); }
}
