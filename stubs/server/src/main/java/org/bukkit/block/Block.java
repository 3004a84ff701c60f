// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block position of a world; its type is read from and written to the world. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    public Material getType() { return world.type(x, y, z); }
    public void setType(Material type) { world.type(x, y, z, type); }

    /** Blocks that do not stop movement (air, fluids, plants...) are passable. */
    public boolean isPassable() { return !getType().isSolid(); }

    /** A snapshot of the block; containers give their live inventory. */
    public BlockState getState() {
        return switch (getType().name()) {
            case "CRAFTER" -> new Crafter(this);
            case "SMOKER" -> new Smoker(this);
            default -> Container.size(getType()) > 0 ? new Container(this) : new BlockState(this);
        };
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && world == b.world && x == b.x && y == b.y && z == b.z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return world.getName() + " " + x + " " + y + " " + z + " " + getType(); }
}
