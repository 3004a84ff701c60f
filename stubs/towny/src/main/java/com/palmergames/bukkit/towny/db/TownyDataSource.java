// Stand-in of Towny's data source: only what JarvisTranslator calls, written from its callers. Everything is
// kept in the universe's memory, so the save calls have nothing left to write.
package com.palmergames.bukkit.towny.db;

import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

import org.bukkit.Bukkit;

import java.util.ArrayList;
import java.util.UUID;

public class TownyDataSource {
    private final TownyUniverse universe;

    public TownyDataSource(TownyUniverse universe) { this.universe = universe; }

    public Resident newResident(String name, UUID id) {
        if (universe.getResident(id) != null || universe.getResident(name) != null) throw new IllegalStateException("Resident already registered: " + name);
        Resident resident = new Resident(name, id);
        universe.residents.put(id, resident);
        return resident;
    }

    public void newNation(String name, UUID id) {
        if (universe.nations.containsKey(id)) throw new IllegalStateException("Nation already registered: " + id);
        universe.nations.put(id, new Nation(name, id));
    }

    public boolean saveResident(Resident resident) { return true; }
    public boolean saveTown(Town town) { return true; }
    public boolean saveNation(Nation nation) { return true; }
    public boolean saveTownBlock(TownBlock block) { return true; }

    public void renameTown(Town town, String name) { town.setName(name); }
    public void renameNation(Nation nation, String name) { nation.setName(name); }

    /** The town's residents lose their town, its land is released and it leaves its nation. */
    public void removeTown(Town town, boolean announce) {
        for (Resident resident : new ArrayList<>(town.getResidents())) resident.removeTown();
        universe.townBlocks.values().removeIf(block -> block.getTownOrNull() == town);
        if (town.hasNation()) town.removeNation();
        universe.towns.remove(town.getUUID());
        if (announce) Bukkit.broadcastMessage("The town of " + town.getName() + " has fallen.");
    }

    /** The nation's towns leave it and it is unregistered. */
    public void removeNation(Nation nation) {
        for (Town town : nation.getTowns()) town.removeNation();
        universe.nations.remove(nation.getUUID());
    }

    /** A removed home block leaves its town without one. */
    public void removeTownBlock(TownBlock block) {
        universe.townBlocks.remove(block.getWorldCoord());
        Town town = block.getTownOrNull();
        if (town != null && town.getHomeBlock() == block) town.forceSetHomeBlock(null);
    }
}
