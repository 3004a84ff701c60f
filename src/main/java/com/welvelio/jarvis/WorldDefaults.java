/*
 * Turns off fire spread and water source creation in every world. start registers the listener and
 * applies both rules to worlds already loaded, and the listener reapplies them to each world
 * loaded later and to all worlds when server loading finishes.
 */
package com.welvelio.jarvis;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;

final class WorldDefaults implements Listener {
    static void start(Plugin plugin) { Bukkit.getPluginManager().registerEvents(new WorldDefaults(), plugin); Bukkit.getWorlds().forEach(WorldDefaults::apply); }
    private static void apply(World world) { world.setGameRule(GameRule.DO_FIRE_TICK, false); world.setGameRule(GameRule.WATER_SOURCE_CONVERSION, false); }
    @EventHandler public void world(WorldLoadEvent event) { apply(event.getWorld()); }
    @EventHandler public void server(ServerLoadEvent event) { Bukkit.getWorlds().forEach(WorldDefaults::apply); }
}
