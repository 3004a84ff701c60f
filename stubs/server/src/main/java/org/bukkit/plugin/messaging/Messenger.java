// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.plugin.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Which plug-in may send on which channel (Player.sendPluginMessage checks it). */
public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(plugin.getName() + " " + channel); }
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.removeIf(entry -> entry.startsWith(plugin.getName() + " ")); }
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(plugin.getName() + " " + channel); }
}
