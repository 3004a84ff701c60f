// Stand-in of a Towny town block (one claimed chunk): only what JarvisTranslator calls, written from its callers.
package com.palmergames.bukkit.towny.object;

public class TownBlock {
    private final WorldCoord coord;
    private Town town;

    public TownBlock(WorldCoord coord) { this.coord = coord; }

    public WorldCoord getWorldCoord() { return coord; }
    public Town getTownOrNull() { return town; }
    public void setTown(Town town) { this.town = town; }
}
