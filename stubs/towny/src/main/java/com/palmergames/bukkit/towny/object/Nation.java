// Stand-in of a Towny nation: only what JarvisTranslator calls, written from its callers.
package com.palmergames.bukkit.towny.object;

import org.bukkit.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Nation {
    private final UUID id;
    private String name;
    private Town capital;
    private Location spawn;
    final List<Town> towns = new ArrayList<>();

    public Nation(String name, UUID id) { this.name = name; this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public UUID getUUID() { return id; }
    public List<Town> getTowns() { return List.copyOf(towns); }
    public Town getCapital() { return capital; }
    /** The capital must already be one of the nation's towns. */
    public void setCapital(Town town) {
        if (!towns.contains(town)) throw new IllegalArgumentException("Capital must belong to the nation");
        capital = town;
    }
    public Location getSpawn() { return spawn; }
    public void setSpawn(Location spawn) { this.spawn = spawn; }
}
