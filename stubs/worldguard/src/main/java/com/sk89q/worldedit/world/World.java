// Stand-in of WorldEdit's world handle: only what JarvisTranslator calls, written from its callers.
package com.sk89q.worldedit.world;

public record World(String name) {}
