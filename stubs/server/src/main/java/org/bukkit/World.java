// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import standin.Worlds;

/**
 * A flat world: every column is stone up to y 63 and air above, unless a block was set. Chunks
 * near the spawn are loaded when the world is made; others load when asked for or entered.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private record Pos(int x, int y, int z) {}

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    private final Map<Pos, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Pos, Inventory> inventories = new ConcurrentHashMap<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private volatile boolean pvp = true;

    /** Use standin.Worlds.load, which registers the world and fires WorldLoadEvent. */
    public World(String name, Environment environment) {
        this.name = name; this.environment = environment;
        uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) chunk(x, z).loaded = true;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    public boolean getPVP() { return pvp; }
    public void setPVP(boolean pvp) { this.pvp = pvp; }

    public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule, value); return true; }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.getOrDefault(rule, rule.defaultValue()); }

    // Blocks

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Used by Block: the type at a position. */
    public Material type(int x, int y, int z) {
        Material set = blocks.get(new Pos(x, y, z));
        if (set != null) return set;
        return y >= getMinHeight() && y < 64 ? Material.STONE : Material.AIR;
    }

    /** Used by Block: changes the type; a container's contents go with the old block. */
    public void type(int x, int y, int z, Material type) {
        Pos at = new Pos(x, y, z);
        if (blocks.put(at, type) != type) inventories.remove(at);
    }

    /** Used by the container block states: the block's inventory, made on first use. */
    public Inventory inventory(int x, int y, int z, java.util.function.Supplier<Inventory> make) {
        return inventories.computeIfAbsent(new Pos(x, y, z), p -> make.get());
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!type(x, y, z).isAir()) return y;
        return getMinHeight();
    }

    // Chunks

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    private Chunk chunk(int x, int z) { return chunks.computeIfAbsent(key(x, z), k -> new Chunk(this, x, z)); }

    /** Returns the chunk, loading it first; a load on the main thread fires ChunkLoadEvent. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunk(x, z);
        if (!chunk.loaded) {
            chunk.loaded = true;
            if (Bukkit.isPrimaryThread()) Worlds.call(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    public Chunk getChunkAt(Location at) { return getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4); }
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return CompletableFuture.completedFuture(getChunkAt(x, z)); }
    public boolean isChunkLoaded(int x, int z) { Chunk chunk = chunks.get(key(x, z)); return chunk != null && chunk.loaded; }

    // Entities

    /**
     * Makes an entity of the class, lets the function set it up, then adds it to the world (the
     * function runs before EntityAddToWorldEvent, as on Paper).
     */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> function) {
        return spawn(at, EntityType.of(type), type, function);
    }

    public Entity spawnEntity(Location at, EntityType type) { return spawn(at, type, Entity.class, null); }

    private <T extends Entity> T spawn(Location at, EntityType kind, Class<T> as, Consumer<? super T> function) {
        T entity = kind.create(as, at);
        if (function != null) function.accept(entity);
        add(entity);
        return entity;
    }

    /** Drops a copy of the stack as an item entity, unless ItemSpawnEvent is cancelled. */
    public Item dropItem(Location at, ItemStack stack) {
        Item item = EntityType.ITEM.create(Item.class, at);
        item.setItemStack(stack);
        if (Worlds.call(new ItemSpawnEvent(item)).isCancelled()) item.remove(); else add(item);
        return item;
    }

    /** Used by Entity when it enters this world: loads its chunk and fires EntityAddToWorldEvent. */
    public void add(Entity entity) {
        synchronized (entities) { entities.put(entity.getUniqueId(), entity); }
        getChunkAt(entity.getLocation());
        Worlds.call(new EntityAddToWorldEvent(entity));
    }

    /** Used by Entity when it is removed or leaves this world. */
    public void forget(Entity entity) { synchronized (entities) { entities.remove(entity.getUniqueId()); } }

    public Entity entity(UUID id) { synchronized (entities) { return entities.get(id); } }

    public List<Entity> getEntities() { synchronized (entities) { return new ArrayList<>(entities.values()); } }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities()) if (type.isInstance(entity)) found.add(type.cast(entity));
        return found;
    }

    /** Entities whose position lies in the box of the given half sizes around the centre. */
    public Collection<Entity> getNearbyEntities(Location centre, double dx, double dy, double dz) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - centre.getX()) <= dx && Math.abs(at.getY() - centre.getY()) <= dy
                    && Math.abs(at.getZ() - centre.getZ()) <= dz) found.add(entity);
        }
        return found;
    }

    // Effects: nothing to draw, so they are printed.

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        System.out.println("[particle " + name + "] " + particle + " x" + count + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        System.out.println("[sound " + name + "] " + sound + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    @Override public String toString() { return "World{" + name + "}"; }
}
