// Stand-in of a Towny town: only what JarvisTranslator calls, written from its callers.
package com.palmergames.bukkit.towny.object;

import org.bukkit.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Holds a town's state in plain fields with no checks or saving, far less than Towny's Town, which
 * also carries things such as a bank account and plot permissions.
 */
public class Town {
    private final UUID id;
    private String name;
    private Resident mayor;
    private Nation nation;
    private TownBlock homeBlock;
    private Location spawn;
    private boolean pvp = true;
    final List<Resident> residents = new ArrayList<>();
    private final List<Resident> trusted = new ArrayList<>();

    public Town(String name, UUID id) { this.name = name; this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public UUID getUUID() { return id; }
    public Resident getMayor() { return mayor; }
    public void setMayor(Resident mayor) { this.mayor = mayor; }

    public boolean hasNation() { return nation != null; }
    public Nation getNation() { return nation; }
    public void setNation(Nation nation) { removeNation(); this.nation = nation; nation.towns.add(this); }
    public void removeNation() { if (nation != null) nation.towns.remove(this); nation = null; }

    public Collection<Resident> getResidents() { return List.copyOf(residents); }
    public Collection<Resident> getTrustedResidents() { return List.copyOf(trusted); }
    public boolean hasTrustedResident(Resident resident) { return trusted.contains(resident); }
    public void addTrustedResident(Resident resident) { if (!trusted.contains(resident)) trusted.add(resident); }
    public void removeTrustedResident(Resident resident) { trusted.remove(resident); }

    public TownBlock getHomeBlock() { return homeBlock; }
    /** Sets the home block without checking that the town holds it. */
    public void forceSetHomeBlock(TownBlock block) { homeBlock = block; }
    public Location getSpawn() { return spawn; }
    public void setSpawn(Location spawn) { this.spawn = spawn; }
    public boolean isPVP() { return pvp; }
    public void setPVP(boolean pvp) { this.pvp = pvp; }
}
