// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by key, in insertion order; a dotted path walks into nested sections. */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Where get looks for a path this section does not hold; only a file configuration's root has them. */
    protected ConfigurationSection defaults;

    private Object get(String path) {
        ConfigurationSection section = parent(path, false);
        Object value = section == null ? null : section.values.get(key(path));
        return value != null || defaults == null ? value : defaults.get(path);
    }

    /** A null value removes the path; missing sections on the way are created. */
    public void set(String path, Object value) {
        ConfigurationSection section = parent(path, value != null);
        if (section == null) return;
        if (value == null) section.values.remove(key(path)); else section.values.put(key(path), value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) for (String child : section.getKeys(true)) keys.add(key + "." + child);
        });
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection section ? section : null; }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public double getDouble(String path) { return get(path) instanceof Number value ? value.doubleValue() : 0D; }

    /** The list's strings and scalars as text; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values)
            for (Object value : values) if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) list.add(String.valueOf(value));
        return list;
    }

    /** Replaces every value with the given map's, nested maps becoming sections. */
    protected void setValues(Map<?, ?> map) {
        values.clear();
        map.forEach((key, value) -> {
            Object held = value;
            if (value instanceof Map<?, ?> nested) { ConfigurationSection child = new ConfigurationSection(); child.setValues(nested); held = child; }
            values.put(String.valueOf(key), held);
        });
    }

    /** The values as plain nested maps, in insertion order. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }

    private static String key(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    private ConfigurationSection parent(String path, boolean create) {
        ConfigurationSection section = this;
        for (int start = 0, dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String name = path.substring(start, dot);
            Object child = section.values.get(name);
            if (!(child instanceof ConfigurationSection)) {
                if (!create) return null;
                child = new ConfigurationSection();
                section.values.put(name, child);
            }
            section = (ConfigurationSection) child;
        }
        return section;
    }
}
