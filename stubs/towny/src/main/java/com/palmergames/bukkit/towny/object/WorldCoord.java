// Stand-in of Towny's chunk coordinate: only what JarvisTranslator calls, written from its callers.
package com.palmergames.bukkit.towny.object;

import org.bukkit.Location;

public record WorldCoord(String worldName, int x, int z) {
    /** The coordinate of the chunk holding the location. */
    public static WorldCoord parseWorldCoord(Location at) {
        return new WorldCoord(at.getWorld().getName(), Math.floorDiv(at.getBlockX(), 16), Math.floorDiv(at.getBlockZ(), 16));
    }
}
