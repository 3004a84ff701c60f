// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    Logger getLogger();
    Server getServer();
    File getDataFolder();
    FileConfiguration getConfig();
    InputStream getResource(String name);
    void onEnable();
    void onDisable();
}
