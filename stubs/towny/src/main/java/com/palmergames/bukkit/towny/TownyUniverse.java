// Stand-in of Towny's universe: only what JarvisTranslator calls, written from its callers. Towns, nations,
// residents and town blocks live in memory while the plug-in is enabled.
package com.palmergames.bukkit.towny;

import com.palmergames.bukkit.towny.db.TownyDataSource;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.WorldCoord;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TownyUniverse {
    private static TownyUniverse instance = new TownyUniverse();
    public final Map<UUID, Town> towns = new ConcurrentHashMap<>();
    public final Map<UUID, Nation> nations = new ConcurrentHashMap<>();
    public final Map<UUID, Resident> residents = new ConcurrentHashMap<>();
    public final Map<WorldCoord, TownBlock> townBlocks = new ConcurrentHashMap<>();
    private final TownyDataSource dataSource = new TownyDataSource(this);

    public static TownyUniverse getInstance() { return instance; }
    static void reset() { instance = new TownyUniverse(); }
    public TownyDataSource getDataSource() { return dataSource; }

    public Town getTown(UUID id) { return towns.get(id); }
    public Nation getNation(UUID id) { return nations.get(id); }
    public Resident getResident(UUID id) { return residents.get(id); }
    /** Names are matched without regard to case. */
    public Resident getResident(String name) {
        return residents.values().stream().filter(r -> r.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))).findFirst().orElse(null);
    }

    /** Registers a town without mayor, residents or land. */
    public void newTownInternal(String name, UUID id) {
        if (towns.containsKey(id)) throw new IllegalStateException("Town already registered: " + id);
        towns.put(id, new Town(name, id));
    }

    public TownBlock getTownBlockOrNull(WorldCoord coord) { return townBlocks.get(coord); }
    public void addTownBlock(TownBlock block) { townBlocks.put(block.getWorldCoord(), block); }
}
