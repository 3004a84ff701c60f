/*
 * Strips the terrain-protection event handlers of Towny and MedievalFactions, leaving WorldGuard
 * as the only plugin that enforces block, explosion, hanging, interaction and item-move rules. The
 * static start method builds one listener, registers it and runs apply once. Apply does nothing
 * unless WorldGuard is present and enabled; otherwise it looks up each event's handler list by
 * reflection and detaches every handler owned by either engine. The same pass runs again on server
 * load and whenever one of those three plugins is enabled, so handlers registered after the first
 * pass are also removed.
 */
package com.welvelio.jarvis;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

final class TerrainAuthority implements Listener {
    /**
     * Matched exactly and case-sensitively against Plugin.getName(), so a plugin reporting a
     * different name keeps its handlers.
     */
    private static final Set<String> ENGINES = Set.of("Towny", "MedievalFactions");
    // Events whose Towny/MedievalFactions handlers are removed while WorldGuard is enabled.
    private static final Set<String> EVENTS = Set.of(
            "block.BlockBreakEvent", "block.BlockPlaceEvent", "block.BlockMultiPlaceEvent",
            "block.BlockBurnEvent", "block.BlockIgniteEvent", "block.BlockSpreadEvent",
            "block.BlockFadeEvent", "block.BlockGrowEvent", "block.BlockFormEvent",
            "block.EntityBlockFormEvent", "block.BlockFromToEvent", "block.LeavesDecayEvent",
            "block.BlockPistonExtendEvent", "block.BlockPistonRetractEvent",
            "block.BlockExplodeEvent", "block.BlockFertilizeEvent", "block.SpongeAbsorbEvent",
            "block.MoistureChangeEvent", "world.StructureGrowEvent", "entity.EntityChangeBlockEvent",
            "entity.EntityExplodeEvent", "entity.EntityPlaceEvent", "hanging.HangingPlaceEvent",
            "hanging.HangingBreakEvent", "hanging.HangingBreakByEntityEvent",
            "player.PlayerInteractEvent", "player.PlayerInteractEntityEvent",
            "player.PlayerInteractAtEntityEvent", "player.PlayerBucketFillEvent",
            "player.PlayerBucketEmptyEvent", "player.PlayerBucketEntityEvent",
            "inventory.InventoryMoveItemEvent");
    private final Plugin owner;

    private TerrainAuthority(Plugin owner) { this.owner = owner; }

    /**
     * The listener is registered before the first apply, so a later ServerLoadEvent or
     * PluginEnableEvent can repeat the pass even when WorldGuard was not yet enabled at start.
     */
    static void start(Plugin owner) {
        TerrainAuthority policy = new TerrainAuthority(owner);
        Bukkit.getPluginManager().registerEvents(policy, owner);
        policy.apply();
    }

    static boolean nativeEngine(String name) { return ENGINES.contains(name); }

    /**
     * Removes handlers at every priority, not just terrain-related ones, because the only test is
     * the owning plugin's name; the return value counts them, so a list with no matching handlers
     * gives 0.
     */
    static int detach(HandlerList handlers) {
        int removed = 0;
        for (RegisteredListener handler : handlers.getRegisteredListeners()) {
            if (nativeEngine(handler.getPlugin().getName())) {
                handlers.unregister(handler);
                removed++;
            }
        }
        return removed;
    }

    private void apply() {
        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wg == null || !wg.isEnabled()) return;
        int removed = 0;
        // Compared by identity because a subclass event that inherits getHandlerList, such as
        // HangingBreakByEntityEvent from HangingBreakEvent, returns its parent's list; without
        // this check that list would be scanned twice.
        Set<HandlerList> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String event : EVENTS) {
            try {
                // Each name is relative to org.bukkit.event. A class or getHandlerList method
                // missing from the running server ends the whole pass with IllegalStateException,
                // so any handlers still to be detached stay registered.
                Class<?> type = Class.forName("org.bukkit.event." + event);
                HandlerList handlers = (HandlerList) type.getMethod("getHandlerList").invoke(null);
                if (!visited.add(handlers)) continue;
                removed += detach(handlers);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot apply terrain authority for " + event, failure);
            }
        }
        // The count covers only this pass, so a repeat run after everything was already detached
        // logs 0.
        owner.getLogger().info("WorldGuard terrain authority: removed " + removed
                + " Towny/Factions terrain handlers; native rosters, homes and PvP handlers retained.");
    }

    /**
     * Runs after the server has finished loading, which catches handlers that the engines
     * registered after start was called.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void loaded(ServerLoadEvent event) { apply(); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void enabled(PluginEnableEvent event) {
        String name = event.getPlugin().getName();
        // Enabling an engine can add new handlers, and enabling WorldGuard is what lets apply
        // proceed at all; enabling any other plugin is ignored.
        if (nativeEngine(name) || name.equals("WorldGuard")) apply();
    }
}
