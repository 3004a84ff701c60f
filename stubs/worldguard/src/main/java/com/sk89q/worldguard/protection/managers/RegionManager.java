// Stand-in of WorldGuard's region manager of one world: only what JarvisTranslator calls, written from its
// callers. Regions are kept in memory only, so saveChanges has nothing to write.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RegionManager {
    private final Map<String, ProtectedCuboidRegion> regions = new ConcurrentHashMap<>();

    public ProtectedCuboidRegion getRegion(String id) { return regions.get(id); }
    /** Replaces any region with the same id. */
    public void addRegion(ProtectedCuboidRegion region) { regions.put(region.getId(), region); }
    /** Returns the removed regions; regions have no children here, so the strategy changes nothing. */
    public Set<ProtectedCuboidRegion> removeRegion(String id, RemovalStrategy strategy) {
        ProtectedCuboidRegion removed = regions.remove(id);
        return removed == null ? Set.of() : Set.of(removed);
    }
    public void saveChanges() {}
    public Map<String, ProtectedCuboidRegion> getRegions() { return Map.copyOf(regions); }
}
