// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML, in block style, keys in insertion order and one line per scalar. */
public class YamlConfiguration extends FileConfiguration {
    @Override public String saveToString() {
        // Comments and headers are neither kept nor written here, unlike Bukkit, which preserves
        // them on save.
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : yaml().dump(map);
    }

    /**
     * Malformed YAML or a top level that is not a map comes out as an unchecked exception here,
     * where Bukkit throws the checked InvalidConfigurationException.
     */
    public void loadFromString(String contents) { load(yaml().load(contents)); }

    /** An empty configuration when the file is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        Objects.requireNonNull(file, "File cannot be null");
        YamlConfiguration config = new YamlConfiguration();
        try { if (file.exists()) config.loadFromString(Files.readString(file.toPath())); }
        catch (IOException | RuntimeException failure) { Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, failure); }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(yaml().load(reader)); }
        catch (RuntimeException failure) { Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", failure); }
        return config;
    }

    private void load(Object document) {
        if (document != null && !(document instanceof Map)) throw new IllegalArgumentException("Top level is not a Map.");
        setValues(document == null ? Map.of() : (Map<?, ?>) document);
    }

    private static Yaml yaml() {
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setDereferenceAliases(true);
        dumping.setIndent(2);
        dumping.setSplitLines(false);
        LoaderOptions loading = new LoaderOptions();
        return new Yaml(new SafeConstructor(loading), new Representer(dumping), dumping, loading);
    }
}
