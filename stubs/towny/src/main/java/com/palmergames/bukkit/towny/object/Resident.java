// Stand-in of a Towny resident: only what JarvisTranslator calls, written from its callers.
package com.palmergames.bukkit.towny.object;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Resident {
    private final String name;
    private final UUID id;
    private boolean npc;
    private Town town;
    private final Set<String> townRanks = new HashSet<>();

    public Resident(String name, UUID id) { this.name = name; this.id = id; }

    public String getName() { return name; }
    public UUID getUUID() { return id; }
    public boolean isNPC() { return npc; }
    public void setNPC(boolean npc) { this.npc = npc; }

    public boolean hasTown() { return town != null; }
    public Town getTown() { return town; }
    /** Moves the resident into the town, out of any other. */
    public void setTown(Town town) {
        if (this.town == town) return;
        removeTown(); this.town = town; town.residents.add(this);
    }
    /** Leaving a town also drops the town ranks held there. */
    public void removeTown() {
        if (town == null) return;
        town.residents.remove(this); town = null; townRanks.clear();
    }

    public boolean hasTownRank(String rank) { return townRanks.contains(rank); }
    public void addTownRank(String rank) { if (town == null) throw new IllegalStateException("Resident has no town"); townRanks.add(rank); }
    public void removeTownRank(String rank) { townRanks.remove(rank); }
}
