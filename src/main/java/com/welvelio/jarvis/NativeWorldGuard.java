/*
 * Projects estate records of the kinds clan, company and protected from JSON rows into WorldGuard
 * regions, one full-height 16-by-16 cuboid per claimed chunk, and records in a YAML ledger which
 * regions it created for each estate. All WorldGuard and WorldEdit types are reached by reflection
 * through WorldGuard's own class loader. reconcile builds every region for an estate before adding
 * any, removes ledger regions no longer claimed, saves WorldGuard, then rewrites the ledger.
 * remove tears an estate down using only the ledger's list, and absent reports whether an estate
 * has no ledger entry and no matching region in any loaded world.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

final class NativeWorldGuard {
    /**
     * Ledger entries are keyed "kind.id" and hold a world UID string and a list of region ids.
     */
    private final Path path;
    private final YamlConfiguration ledger;
    private final ClassLoader loader;
    /**
     * Region container from which each world's region manager is fetched.
     */
    private final Object container;
    /**
     * Passed to every removeRegion call, so children of a removed region lose it as parent instead
     * of being removed with it.
     */
    private final Object removeStrategy;

    NativeWorldGuard(Plugin plugin) throws ReflectiveOperationException {
        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        // Construction fails when WorldGuard is missing or disabled, so callers must handle the
        // exception.
        if (wg == null || !wg.isEnabled()) throw new IllegalStateException("WorldGuard unavailable");
        loader = wg.getClass().getClassLoader();
        Object worldGuard = NativeReflection.callStatic(loader.loadClass("com.sk89q.worldguard.WorldGuard"), "getInstance");
        container = NativeReflection.call(NativeReflection.call(worldGuard, "getPlatform"), "getRegionContainer");
        Class<?> strategy = loader.loadClass("com.sk89q.worldguard.protection.managers.RemovalStrategy");
        removeStrategy = strategy.getField("UNSET_PARENT_IN_CHILDREN").get(null);
        path = plugin.getDataFolder().toPath().resolve("worldguard-projection.yml");
        ledger = YamlConfiguration.loadConfiguration(path.toFile());
    }

    /**
     * UUID.fromString rejects a malformed id, and the dashes are stripped, so every stem is "dr_",
     * the kind, "_" and 32 hex digits. Unknown kinds throw IllegalArgumentException.
     */
    static String prefix(String kind, String id) {
        if (!Set.of("clan", "company", "protected").contains(kind)) throw new IllegalArgumentException("Invalid estate kind");
        return "dr_" + kind + "_" + UUID.fromString(id).toString().replace("-", "");
    }

    /**
     * Adapts the Bukkit world to its WorldEdit form and asks the container for that world's
     * manager; a null manager becomes an exception rather than a silent skip.
     */
    private Object manager(World world) throws Exception {
        Class<?> adapter = loader.loadClass("com.sk89q.worldedit.bukkit.BukkitAdapter");
        Object m = NativeReflection.call(container, "get", NativeReflection.callStatic(adapter, "adapt", world));
        if (m == null) throw new IllegalStateException("WorldGuard region storage unavailable");
        return m;
    }

    private Object vector(int x, int y, int z) throws Exception {
        return NativeReflection.callStatic(loader.loadClass("com.sk89q.worldedit.math.BlockVector3"), "at", x, y, z);
    }

    /**
     * An empty set yields an empty domain, which is how owners are cleared.
     */
    private Object domain(Set<UUID> people) throws Exception {
        Object d = NativeReflection.construct(loader.loadClass("com.sk89q.worldguard.domains.DefaultDomain"));
        for (UUID id : people) NativeReflection.call(d, "addPlayer", id);
        return d;
    }

    /**
     * Deletes the listed regions and drops the ledger entry but does not write the ledger file; a
     * later save() in reconcile does. No recorded world means nothing to do, and an unloaded
     * recorded world throws.
     */
    private void remove(String key) throws Exception {
        String value = ledger.getString(key + ".world", "");
        if (value.isBlank()) return;
        World world = Bukkit.getWorld(UUID.fromString(value));
        if (world == null) throw new IllegalStateException("Previous estate world is not loaded");
        Object manager = manager(world);
        // Kind and id are split at the first dot to rebuild the prefix; any listed region not
        // starting with prefix plus "_c_" throws instead of being deleted.
        for (String region : ledger.getStringList(key + ".regions"))
            if (region.startsWith(prefix(key.substring(0, key.indexOf('.')), key.substring(key.indexOf('.') + 1)) + "_c_"))
                NativeReflection.call(manager, "removeRegion", region, removeStrategy);
            else throw new IllegalStateException("Invalid WorldGuard ownership receipt");
        NativeReflection.call(manager, "saveChanges");
        ledger.set(key, null);
    }

    void reconcile(JsonArray rows, String kind, JsonArray wars) throws Exception {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Project WorldGuard on the server thread");
        for (JsonElement entry : rows) {
            JsonObject row = entry.getAsJsonObject();
            String id = row.get("id").getAsString();
            String key = kind + "." + id;
            // && binds tighter than ||, so "hidden" counts only when present and true.
            if (!"active".equals(row.get("lifecycle").getAsString()) || row.has("hidden") && row.get("hidden").getAsBoolean()) {
                remove(key); continue;
            }
            if (!row.has("homeBlock") || row.get("homeBlock").isJsonNull()) { remove(key); continue; }
            JsonObject home = row.getAsJsonObject("homeBlock");
            World world = Bukkit.getWorld(UUID.fromString(home.get("worldUuid").getAsString()));
            // When the home world is not loaded the row is skipped, leaving its regions and ledger
            // entry untouched.
            if (world == null) continue;
            String oldWorld = ledger.getString(key + ".world", "");
            // If the home moved to another world, the old world's regions are deleted first.
            if (!oldWorld.isBlank() && !world.getUID().toString().equals(oldWorld)) remove(key);
            // Members, managers and the leader merge into one sorted set, so a player listed twice
            // is added once; all become region members while owners stay empty.
            TreeSet<UUID> members = new TreeSet<>();
            if (row.has("members") && !row.get("members").isJsonNull()) for (JsonElement m : row.getAsJsonArray("members")) members.add(UUID.fromString(m.getAsJsonObject().get("uuid").getAsString()));
            if (row.has("managers") && !row.get("managers").isJsonNull()) for (JsonElement m : row.getAsJsonArray("managers")) members.add(UUID.fromString(m.getAsJsonObject().get("uuid").getAsString()));
            if (row.has("leader") && !row.get("leader").isJsonNull()) members.add(UUID.fromString(row.getAsJsonObject("leader").get("uuid").getAsString()));
            JsonArray chunks = row.getAsJsonArray("claimedChunks");
            // A missing chunk list or more than 10000 chunks throws before any region of this
            // estate is touched.
            if (chunks == null || chunks.size() > 10000) throw new IllegalStateException("Invalid WorldGuard estate bound");
            Object manager = manager(world);
            // Only ids this code created earlier for the estate may be replaced or removed.
            Set<String> previous = new HashSet<>(ledger.getStringList(key + ".regions"));
            TreeSet<String> desired = new TreeSet<>();
            List<Object> regions = new ArrayList<>();
            for (JsonElement chunk : chunks) {
                JsonObject c = chunk.getAsJsonObject();
                int x = c.get("x").getAsInt(), z = c.get("z").getAsInt();
                // multiplyExact throws instead of wrapping. Example: chunk x=-2, z=3 gives bx=-32,
                // bz=48, so the cuboid spans blocks -32..-17 by 48..63, from the world's minimum
                // height to its maximum height minus one.
                int bx = Math.multiplyExact(x, 16), bz = Math.multiplyExact(z, 16);
                String regionId = prefix(kind, id) + "_c_" + x + "_" + z;
                // An existing region with this id that the ledger does not list is refused, so
                // regions made elsewhere are never overwritten.
                if (NativeReflection.call(manager, "getRegion", regionId) != null && !previous.contains(regionId))
                    throw new IllegalStateException("WorldGuard region is not managed by JARVIS");
                Object region = NativeReflection.construct(loader.loadClass("com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion"),
                        regionId, vector(bx, world.getMinHeight(), bz), vector(Math.addExact(bx, 15), world.getMaxHeight() - 1, Math.addExact(bz, 15)));
                NativeReflection.call(region, "setMembers", domain(members));
                NativeReflection.call(region, "setOwners", domain(Set.of()));
                NativeReflection.call(region, "setPriority", 0);
                regions.add(region);
                desired.add(regionId);
            }
            // Regions are added only after all were built, so an exception in the loop above
            // leaves this estate unchanged in WorldGuard.
            for (Object region : regions) NativeReflection.call(manager, "addRegion", region);
            for (String region : previous) if (!desired.contains(region)) NativeReflection.call(manager, "removeRegion", region, removeStrategy);
            NativeReflection.call(manager, "saveChanges");
            ledger.set(key + ".world", world.getUID().toString());
            ledger.set(key + ".regions", new ArrayList<>(desired));
            // Saving per estate keeps the ledger in step with WorldGuard if a later row throws.
            save();
        }
        // Persists removals made by remove(), including when every row was torn down or rows is
        // empty.
        save();
    }

    /**
     * Returns false if the ledger lists the estate or any loaded world holds a region named
     * exactly the prefix or starting with prefix plus "_"; unloaded worlds are not checked.
     */
    boolean absent(String kind, String id) throws Exception {
        if (ledger.contains(kind + "." + id)) return false;
        String prefix = prefix(kind, id);
        for (World world : Bukkit.getWorlds()) {
            @SuppressWarnings("unchecked") Map<Object, ?> regions = (Map<Object, ?>) NativeReflection.call(manager(world), "getRegions");
            if (regions.keySet().stream().anyMatch(k -> k.toString().equals(prefix) || k.toString().startsWith(prefix + "_"))) return false;
        }
        return true;
    }

    private void save() throws Exception {
        String text = ledger.saveToString();
        // Identical content is not rewritten.
        if (Files.exists(path) && Files.readString(path).equals(text)) return;
        Files.createDirectories(path.getParent());
        // The text goes to a sibling .tmp file and is moved over the ledger with ATOMIC_MOVE,
        // which throws if the file system cannot move atomically.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, text);
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
