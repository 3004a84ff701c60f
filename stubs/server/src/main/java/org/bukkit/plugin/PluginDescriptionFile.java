// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

/** The parsed plugin.yml of a plug-in. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
        for (String key : List.of("name", "main", "version")) if (yaml.get(key) == null) throw new IllegalArgumentException("plugin.yml lacks " + key);
    }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    /** Command name to its settings (description, usage, aliases...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of()); }

    /** Permission node to its settings, as written (stand-in: Bukkit turns these into Permission objects). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() { return (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of()); }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object value = yaml.get(key);
        return value == null ? List.of() : value instanceof List<?> l ? (List<String>) l : List.of(String.valueOf(value));
    }
}
