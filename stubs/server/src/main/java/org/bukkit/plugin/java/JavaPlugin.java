// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base of a plug-in's main class; the host calls init, then setEnabled. */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Stand-in: called by the host once after construction. The loader's own URL is the plug-in's root. */
    public final void init(PluginDescriptionFile description, File dataFolder, URLClassLoader loader, Logger logger) {
        this.description = description; this.dataFolder = dataFolder; this.loader = loader; this.logger = logger;
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return Bukkit.getServer(); }
    @Override public final File getDataFolder() { return dataFolder; }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }

    public PluginCommand getCommand(String name) {
        // Looks up only the label with the plug-in's lower-case name as prefix; Bukkit first tries
        // the bare lower-cased name and falls back to the prefixed label only when that is missing
        // or belongs to another plug-in.
        PluginCommand command = Bukkit.getServer().getPluginCommand(getName().toLowerCase() + ":" + name.toLowerCase());
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Read from the plug-in's own jar or folder, never from another plug-in or the server. */
    @Override public InputStream getResource(String name) {
        URL url = loader.findResource(name);
        if (url == null) return null;
        try { URLConnection connection = url.openConnection(); connection.setUseCaches(false); return connection.getInputStream(); }
        catch (IOException unreadable) { return null; }
    }

    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found in " + getName());
            // When the file exists and replace is false, it is left alone with nothing logged,
            // where Bukkit logs a warning that the file already exists.
            if (target.exists() && !replace) return;
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) { logger.log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, failure); }
    }

    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }

    /** The data folder's config.yml, with the jar's config.yml as defaults. */
    @Override public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }
}
