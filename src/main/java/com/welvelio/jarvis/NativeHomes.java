/*
 * Writes estate rows, given as JSON, into MedievalFactions factions and Towny towns through
 * reflection. It claims each estate's chunks and sets the native home or spawn. factions and towns
 * both read and update an in-memory YAML ledger whose entries, keyed by kind and estate id, record
 * the chunk of the last projected home. They use these entries to clear or unclaim only what was
 * projected earlier. The ledger reaches disk only through save, so its changes are lost unless
 * save runs after a pass.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Projects estate homes and claims into MedievalFactions and Towny, recording the last projected home chunk. */
final class NativeHomes {
    private final Path receipts;
    private final YamlConfiguration ledger;

    NativeHomes(JavaPlugin plugin) {
        receipts = plugin.getDataFolder().toPath().resolve("home-projection.yml");
        // loadConfiguration yields an empty ledger when the file is missing.
        ledger = YamlConfiguration.loadConfiguration(receipts.toFile());
    }

    private JsonObject home(JsonObject row) {
        // An absent homeBlock and an explicit JSON null both mean no home.
        return row.has("homeBlock") && !row.get("homeBlock").isJsonNull() ? row.getAsJsonObject("homeBlock") : null;
    }

    private Location location(JsonObject home) {
        // Only homes with source "minecraft" in a currently loaded world give a location; all
        // others yield null.
        if (home == null || !"minecraft".equals(home.get("source").getAsString())) return null;
        World world = Bukkit.getWorld(UUID.fromString(home.get("worldUuid").getAsString()));
        if (world == null) return null;
        JsonObject p = home.getAsJsonObject("position");
        // x and z get 0.5 to centre on the block; y is kept as given.
        return new Location(world, p.get("x").getAsDouble() + 0.5, p.get("y").getAsDouble(),
                p.get("z").getAsDouble() + 0.5);
    }

    /**
     * An empty string means there is no receipt.
     */
    private String receipt(String kind, String id) { return ledger.getString(kind + "." + id, ""); }

    private String marker(Location at) {
        // floorDiv keeps negative coordinates in the right chunk: block x -17 lies in chunk -2,
        // where plain division would give -1.
        return at.getWorld().getUID() + ":" + Math.floorDiv(at.getBlockX(), 16) + ":" + Math.floorDiv(at.getBlockZ(), 16);
    }

    private void remember(String kind, String id, Location at) { ledger.set(kind + "." + id, marker(at)); }

    /**
     * Lists the estate's distinct claimed chunks plus the home chunk. Claims (0,0), (0,0) and
     * (1,0) with a home at block x 20, z -3 give (0,0), (1,0) and (1,-1). More than 10,000
     * distinct claims throw before anything is written for the row.
     */
    private List<int[]> chunks(JsonObject row, Location at) {
        ArrayList<int[]> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (row.has("claimedChunks")) for (JsonElement value : row.getAsJsonArray("claimedChunks")) {
            JsonObject c = value.getAsJsonObject();
            int x = c.get("x").getAsInt(), z = c.get("z").getAsInt();
            if (seen.add(x + ":" + z)) result.add(new int[] {x, z});
            if (result.size() > 10_000) throw new IllegalStateException("Estate exceeds the native projection bound");
        }
        int x = Math.floorDiv(at.getBlockX(), 16), z = Math.floorDiv(at.getBlockZ(), 16);
        if (seen.add(x + ":" + z)) result.add(new int[] {x, z});
        return result;
    }

    void factions(JsonArray rows, Set<String> owned) throws Exception {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("MedievalFactions");
        ClassLoader loader = plugin.getClass().getClassLoader();
        Object services = NativeReflection.call(plugin, "getServices");
        Object factions = NativeReflection.call(services, "getFactionService");
        Object claims = NativeReflection.call(services, "getClaimService");
        for (JsonElement v : rows) {
            JsonObject row = v.getAsJsonObject();
            String id = row.get("id").getAsString();
            // Rows must be owned, active and not hidden; here hidden must be present, unlike in
            // towns.
            if (!owned.contains(id) || !"active".equals(row.get("lifecycle").getAsString()) || row.get("hidden").getAsBoolean()) continue;
            JsonObject h = home(row);
            Location at = location(h);
            Object faction = NativeReflection.call(factions, "getFactionByFactionId", id);
            // A missing native faction leaves its receipt untouched.
            if (faction == null) continue;
            // With no home, the native home is cleared only if a receipt shows one was projected
            // before. The receipt goes with it, so a home set natively later is kept.
            if (h == null) {
                if (!receipt("clan", id).isEmpty() && NativeReflection.call(faction, "getHome") != null)
                    saveFactionHome(factions, faction, plugin, null);
                ledger.set("clan." + id, null);
                continue;
            }
            // A home that exists but cannot be located keeps both the native state and the receipt
            // as they are.
            if (at == null) continue;
            // Shared-political homes only move the native home; no chunks are claimed and the
            // receipt is not changed.
            if (row.has("homeProjection")
                    && "shared-political".equals(row.get("homeProjection").getAsString())) {
                Object position = NativeReflection.construct(
                        loader.loadClass("com.dansplugins.factionsystem.area.MfPosition"),
                        at.getWorld().getUID(), at.getX(), at.getY(), at.getZ(), 0F, 0F);
                if (!position.equals(NativeReflection.call(faction, "getHome")))
                    saveFactionHome(factions, faction, plugin, position);
                continue;
            }
            int x = Math.floorDiv(at.getBlockX(), 16), z = Math.floorDiv(at.getBlockZ(), 16);
            UUID world = at.getWorld().getUID();
            NativeReflection.call(claims, "getClaim", world, x, z);
            List<int[]> estate = chunks(row, at);
            // All chunks are checked before any claim is saved, so an overlap throws with nothing
            // claimed for this row; rows earlier in the loop keep their changes.
            for (int[] c : estate) {
                Object existing = NativeReflection.call(claims, "getClaim", world, c[0], c[1]);
                if (existing != null && !id.equals(NativeReflection.call(existing, "getFactionId")))
                    throw new IllegalStateException("Estate overlaps another native faction");
            }
            // Only unclaimed chunks are saved as new claims for this faction; chunks it already
            // holds are left alone.
            for (int[] c : estate) {
                Object existing = NativeReflection.call(claims, "getClaim", world, c[0], c[1]);
                if (existing == null)
                    NativeReflection.result(NativeReflection.call(claims, "save",
                            NativeReflection.construct(loader.loadClass("com.dansplugins.factionsystem.claim.MfClaimedChunk"),
                                    world, c[0], c[1], id, null)));
            }
            Object position = NativeReflection.construct(
                    loader.loadClass("com.dansplugins.factionsystem.area.MfPosition"),
                    world, at.getX(), at.getY(), at.getZ(), 0F, 0F);
            // The faction is saved only when the new position is not equal to its current home.
            if (!position.equals(NativeReflection.call(faction, "getHome")))
                saveFactionHome(factions, faction, plugin, position);
            // For a receipt "W:3:4" and a home now in chunk (5,4) of W, the claim at (3,4) is
            // deleted if the estate no longer lists it.
            String old = receipt("clan", id);
            // When the home moves to another chunk, the previous home chunk is unclaimed, but only
            // if the estate no longer lists it and it still belongs to this faction.
            if (!old.isEmpty() && !old.equals(marker(at)) && estate.stream().noneMatch(c -> old.equals(world + ":" + c[0] + ":" + c[1]))) {
                String[] parts = old.split(":");
                Object previous = NativeReflection.call(claims, "getClaim", UUID.fromString(parts[0]),
                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                if (previous != null && id.equals(NativeReflection.call(previous, "getFactionId")))
                    NativeReflection.result(NativeReflection.call(claims, "delete", previous));
            }
            // The receipt is rewritten to the current home chunk even when the home did not move.
            remember("clan", id, at);
        }
    }

    /** Saves a copy of the faction with the given home position; {@code null} clears the home. */
    private void saveFactionHome(Object service, Object faction, Object plugin, Object position)
            throws Exception {
        // Name, description, members and flags are passed as read from the current faction, so
        // only the home position changes.
        NativeReflection.result(NativeReflection.call(service, "save",
                NativeReflection.copyFaction(faction, plugin,
                        (String) NativeReflection.call(faction, "getName"),
                        (String) NativeReflection.call(faction, "getDescription"),
                        (List) NativeReflection.call(faction, "getMembers"),
                        NativeReflection.call(faction, "getFlags"), position)));
    }

    void towns(JsonArray rows, String kind, Set<String> owned) throws Exception {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Towny");
        ClassLoader loader = plugin.getClass().getClassLoader();
        // Towny classes are loaded through Towny's own class loader, because this code reaches
        // Towny only by reflection.
        Object universe = NativeReflection.callStatic(loader.loadClass("com.palmergames.bukkit.towny.TownyUniverse"), "getInstance");
        Object data = NativeReflection.call(universe, "getDataSource");
        for (JsonElement v : rows) {
            JsonObject row = v.getAsJsonObject();
            String id = row.get("id").getAsString();
            // hidden is optional for towns; when it is absent, the row counts as visible.
            if (!owned.contains(id) || !"active".equals(row.get("lifecycle").getAsString())
                    || (row.has("hidden") && row.get("hidden").getAsBoolean())) continue;
            Location at = location(home(row));
            if (at == null) continue;
            // Estate ids must be UUID strings here, since they name the town and, for the
            // protected kind, the nation.
            Object town = NativeReflection.call(universe, "getTown", UUID.fromString(id));
            if (town == null) continue;
            Object coord = NativeReflection.callStatic(loader.loadClass("com.palmergames.bukkit.towny.object.WorldCoord"), "parseWorldCoord", at);
            Object block = NativeReflection.call(universe, "getTownBlockOrNull", coord);
            List<int[]> estate = chunks(row, at);
            for (int[] c : estate) {
                Object chunkCoord = NativeReflection.construct(loader.loadClass("com.palmergames.bukkit.towny.object.WorldCoord"),
                        at.getWorld().getName(), c[0], c[1]);
                Object existing = NativeReflection.call(universe, "getTownBlockOrNull", chunkCoord);
                // Ownership is compared by reference with the town object looked up above.
                if (existing != null && NativeReflection.call(existing, "getTownOrNull") != town)
                    throw new IllegalStateException("Estate overlaps another native town");
            }
            // New town blocks are created for unclaimed chunks, then registered and saved one by
            // one.
            for (int[] c : estate) {
                Object chunkCoord = NativeReflection.construct(loader.loadClass("com.palmergames.bukkit.towny.object.WorldCoord"),
                        at.getWorld().getName(), c[0], c[1]);
                Object existing = NativeReflection.call(universe, "getTownBlockOrNull", chunkCoord);
                if (existing == null) {
                    Object added = NativeReflection.construct(loader.loadClass("com.palmergames.bukkit.towny.object.TownBlock"), chunkCoord);
                    NativeReflection.call(added, "setTown", town);
                    NativeReflection.call(universe, "addTownBlock", added);
                    NativeReflection.call(data, "saveTownBlock", added);
                }
            }
            // The home block is looked up again because the home chunk's block may have just been
            // created above.
            block = NativeReflection.call(universe, "getTownBlockOrNull", coord);
            // Each projected town gets its spawn at the home and PVP turned off, and is then
            // saved.
            NativeReflection.call(town, "forceSetHomeBlock", block);
            NativeReflection.call(town, "setSpawn", at);
            NativeReflection.call(town, "setPVP", false);
            NativeReflection.call(data, "saveTown", town);
            // Only the "protected" kind also moves the spawn of the nation that shares the estate
            // id.
            if (kind.equals("protected")) {
                Object nation = NativeReflection.call(universe, "getNation", UUID.fromString(id));
                if (nation != null) { NativeReflection.call(nation, "setSpawn", at); NativeReflection.call(data, "saveNation", nation); }
            }
            // Receipts are stored under the kind, so each kind keeps its own last home per id.
            String old = receipt(kind, id);
            // A previous home chunk that the estate still lists keeps its town block.
            if (!old.isEmpty() && !old.equals(marker(at)) && estate.stream().noneMatch(c -> old.equals(at.getWorld().getUID() + ":" + c[0] + ":" + c[1]))) {
                String[] parts = old.split(":");
                // If the old world is not loaded, its town block is left in place; the receipt is
                // still replaced below.
                World world = Bukkit.getWorld(UUID.fromString(parts[0]));
                if (world != null) {
                    Object oldCoord = NativeReflection.construct(loader.loadClass("com.palmergames.bukkit.towny.object.WorldCoord"),
                            world.getName(), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    Object previous = NativeReflection.call(universe, "getTownBlockOrNull", oldCoord);
                    // Only a town block still owned by this town is removed.
                    if (previous != null && NativeReflection.call(previous, "getTownOrNull") == town)
                        NativeReflection.call(data, "removeTownBlock", previous);
                }
            }
            remember(kind, id, at);
        }
    }

    /**
     * Writes only when the serialized ledger differs from the file, through a temp file moved over
     * the old one. The atomic move keeps readers from seeing a half-written file; a plain replace
     * is used where atomic moves are unsupported.
     */
    void save() throws Exception {
        // The data folder may not exist yet.
        Files.createDirectories(receipts.getParent());
        String text = ledger.saveToString();
        if (Files.exists(receipts) && Files.readString(receipts).equals(text)) return;
        Path temp = receipts.resolveSibling("home-projection.yml.tmp");
        Files.writeString(temp, text);
        try { Files.move(temp, receipts, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException unsupported) { Files.move(temp, receipts, StandardCopyOption.REPLACE_EXISTING); }
    }
}
