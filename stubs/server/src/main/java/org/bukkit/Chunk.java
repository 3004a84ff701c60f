// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

import org.bukkit.persistence.PersistentDataContainer;

/** A 16x16 column of a world. Its data container lives as long as the world. */
public class Chunk {
    private final World world;
    private final int x, z;
    private final PersistentDataContainer data = new PersistentDataContainer();
    volatile boolean loaded;

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Loads the chunk (firing ChunkLoadEvent the first time); true once it is loaded. */
    public boolean load() { world.getChunkAt(x, z); return true; }
    /** Entities come with the chunk here, so they are loaded once it is. */
    public boolean isEntitiesLoaded() { return loaded; }

    @Override public String toString() { return world.getName() + " chunk " + x + "," + z; }
}
