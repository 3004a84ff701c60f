// Stand-in of a WorldGuard cuboid region: only what JarvisTranslator calls, written from its callers.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;

/**
 * Keeps a box region's corners, members, owners and priority; the priority is only stored here,
 * while WorldGuard uses it to rank overlapping regions.
 */
public class ProtectedCuboidRegion {
    private final String id;
    private final BlockVector3 min, max;
    private DefaultDomain members = new DefaultDomain(), owners = new DefaultDomain();
    private int priority;

    /** The corners may be given in any order. */
    public ProtectedCuboidRegion(String id, BlockVector3 a, BlockVector3 b) {
        this.id = id;
        min = BlockVector3.at(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        max = BlockVector3.at(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    public String getId() { return id; }
    public BlockVector3 getMinimumPoint() { return min; }
    public BlockVector3 getMaximumPoint() { return max; }
    public boolean contains(int x, int y, int z) { return x >= min.x() && x <= max.x() && y >= min.y() && y <= max.y() && z >= min.z() && z <= max.z(); }
    public DefaultDomain getMembers() { return members; }
    public void setMembers(DefaultDomain members) { this.members = members; }
    public DefaultDomain getOwners() { return owners; }
    public void setOwners(DefaultDomain owners) { this.owners = owners; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
}
