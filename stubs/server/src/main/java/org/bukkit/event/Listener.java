// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods PluginManager.registerEvents registers. */
public interface Listener {}
