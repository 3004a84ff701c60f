// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

/** A configuration that is read from and written to a file. */
public abstract class FileConfiguration extends ConfigurationSection {
    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString());
    }

    /** Values read when this configuration holds none for a path, e.g. the plug-in jar's config.yml. */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
}
