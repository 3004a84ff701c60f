// Stand-in of WorldGuard's set of region members or owners: only what JarvisTranslator calls, written from its callers.
package com.sk89q.worldguard.domains;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class DefaultDomain {
    private final Set<UUID> players = new TreeSet<>();

    public void addPlayer(UUID player) { players.add(player); }
    public boolean contains(UUID player) { return players.contains(player); }
    public Set<UUID> getUniqueIds() { return Set.copyOf(players); }
}
