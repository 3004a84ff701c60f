/*
 * Checks which plugins keep their block-break handlers, with and without WorldGuard, by reading
 * the registered listeners of Bukkit handler lists after StandInServer.start loads the named
 * plugins in a temporary directory. With WorldGuard present, the block-break handlers of Towny and
 * MedievalFactions are gone but their entity-damage handlers stay, and a later PluginEnableEvent
 * removes re-registered ones again. Without WorldGuard, both plugins keep their handlers.
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class TerrainAuthorityTest {
    @TempDir Path dir;

    /**
     * Names of the plugins that own at least one listener in the list. It is a set, so several
     * listeners from one plugin count once.
     */
    private static Set<String> owners(HandlerList handlers) {
        return Arrays.stream(handlers.getRegisteredListeners()).map(h -> h.getPlugin().getName()).collect(Collectors.toSet());
    }

    @Test void worldGuardTakesTerrainEventsFromTownyAndFactions() {
        StandInServer s = StandInServer.start(dir.resolve("arrakis").toFile(), "JarvisTranslator", "MedievalFactions", "Towny", "WorldGuard");
        // The server is stopped in finally, so a failed assertion still shuts it down before the
        // next test starts its own.
        try {
            Set<String> terrain = owners(BlockBreakEvent.getHandlerList());
            assertTrue(terrain.contains("WorldGuard"));
            assertFalse(terrain.contains("Towny") || terrain.contains("MedievalFactions"));
            // PvP handlers are not terrain handlers and stay.
            assertTrue(owners(EntityDamageByEntityEvent.getHandlerList()).containsAll(Set.of("Towny", "MedievalFactions")));
            // Towny enabling again after JarvisTranslator registers its handlers anew; the enable event strips them.
            Plugin towny = Bukkit.getPluginManager().getPlugin("Towny");
            // Calling onEnable directly registers the listeners again without firing any enable
            // event, so the next check sees them back.
            towny.onEnable();
            assertTrue(owners(BlockBreakEvent.getHandlerList()).contains("Towny"));
            // Firing the event by hand is what removes them.
            s.call(new PluginEnableEvent(towny));
            assertFalse(owners(BlockBreakEvent.getHandlerList()).contains("Towny"));
        } finally { s.stop(); }
    }

    @Test void withoutWorldGuardTownyAndFactionsKeepTheirTerrainHandlers() {
        StandInServer s = StandInServer.start(dir.resolve("arrakis").toFile(), "JarvisTranslator", "MedievalFactions", "Towny");
        try {
            assertTrue(owners(BlockBreakEvent.getHandlerList()).containsAll(Set.of("Towny", "MedievalFactions")));
        } finally { s.stop(); }
    }
}
