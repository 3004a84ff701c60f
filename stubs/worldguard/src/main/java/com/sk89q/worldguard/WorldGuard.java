// Stand-in of WorldGuard's entry point: only what JarvisTranslator calls, written from its callers.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public class WorldGuard {
    private static WorldGuard instance = new WorldGuard();
    private final Platform platform = new Platform();

    public static WorldGuard getInstance() { return instance; }
    /** Drops every region: the plug-in keeps them in memory only. */
    public static void reset() { instance = new WorldGuard(); }
    public Platform getPlatform() { return platform; }

    public static class Platform {
        private final RegionContainer container = new RegionContainer();
        public RegionContainer getRegionContainer() { return container; }
    }
}
