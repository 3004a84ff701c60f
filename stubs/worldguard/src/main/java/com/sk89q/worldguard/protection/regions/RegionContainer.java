// Stand-in of WorldGuard's region container: only what JarvisTranslator calls, written from its callers.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** The region manager of the world, made on first use. */
    public RegionManager get(World world) { return managers.computeIfAbsent(world.name(), name -> new RegionManager()); }
}
