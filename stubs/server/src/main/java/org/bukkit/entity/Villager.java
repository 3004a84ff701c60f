// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** A villager with a profession. */
public class Villager extends Mob {
    public enum Profession { NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH }

    private Profession profession = Profession.NONE;

    public Villager(EntityType type, UUID id, Location at) { super(type, id, at); }

    public void setProfession(Profession profession) { this.profession = profession; }
}
