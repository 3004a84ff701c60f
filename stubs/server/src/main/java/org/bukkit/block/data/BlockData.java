// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block type as placed; the stand-in keeps only the material. */
public class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }
}
