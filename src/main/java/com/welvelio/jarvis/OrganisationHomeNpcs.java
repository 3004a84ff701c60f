/*
 * Keeps one invulnerable, motionless, named librarian villager beside the home block of each
 * active clan and company, and removes villagers for organisations that no longer qualify.
 * reconcile picks the desired organisations, projects each through find, stand and configure,
 * clears ledger entries that are neither desired nor under review, then writes the ledger. Per
 * "kind.uuid" the YAML ledger stores the home block it was placed for, the entity UUID and the
 * villager's last position. The same key, in "kind:uuid" form, is stamped into each villager's
 * persistent data so it can be found again.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Villager;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

final class OrganisationHomeNpcs {
    static final NamespacedKey KEY = new NamespacedKey("welvelio", "organisation_home_npc");
    private final File file; private final YamlConfiguration ledger; private final JavaPlugin plugin;

    OrganisationHomeNpcs(JavaPlugin plugin) { this.plugin = plugin; file = new File(plugin.getDataFolder(), "home-npc-projection.yml"); ledger = YamlConfiguration.loadConfiguration(file); }
    /**
     * UUID.fromString rejects malformed ids and normalises the text; path then turns "clan:<uuid>"
     * into the nested YAML path "clan.<uuid>".
     */
    private static String key(String kind, String id) { return kind + ":" + UUID.fromString(id); }
    private static String path(String key) { return key.replace(':', '.'); }
    /**
     * Null when no world was recorded or that world is not loaded.
     */
    private Location saved(String key) { String p = path(key); String world = ledger.getString(p + ".world"); if (world == null) return null; World w = Bukkit.getWorld(UUID.fromString(world)); return w == null ? null : new Location(w, ledger.getDouble(p + ".x"), ledger.getDouble(p + ".y"), ledger.getDouble(p + ".z")); }
    private LivingEntity find(String key, Location fallback) {
        // Loading the chunk at the last saved position first makes the stored entity reachable by
        // UUID.
        Location old = saved(key); if (old != null) old.getChunk().load();
        String stored = ledger.getString(path(key) + ".entity");
        if (stored != null) {
            Entity e = Bukkit.getEntity(UUID.fromString(stored));
            // The stored UUID counts only if that living entity still carries this key in its
            // persistent data.
            if (e instanceof LivingEntity living && key.equals(e.getPersistentDataContainer().get(KEY, PersistentDataType.STRING))) return living;
        }
        // Otherwise every living entity in the fallback's world is scanned for the key, after
        // loading the fallback chunk; the first match wins.
        if (fallback != null) { fallback.getChunk().load(); return fallback.getWorld().getEntitiesByClass(LivingEntity.class).stream().filter(candidate -> key.equals(candidate.getPersistentDataContainer().get(KEY, PersistentDataType.STRING))).findFirst().orElse(null); }
        return null;
    }
    /**
     * Shifting right by 4 floors, so block -1 is in chunk -1; the spot must share the home's
     * chunk, with passable feet and head blocks over a solid block.
     */
    private static boolean safe(Location at, Location home) { return at.getBlockX() >> 4 == home.getBlockX() >> 4 && at.getBlockZ() >> 4 == home.getBlockZ() >> 4 && at.getBlock().isPassable() && at.clone().add(0,1,0).getBlock().isPassable() && at.clone().add(0,-1,0).getBlock().getType().isSolid(); }
    /**
     * Tries the home level then one block up, each with offsets +x, -x, +z, -z, two +x, two +z,
     * then the home itself. Example: a home at block x=15 first tries x=16, which lies in the next
     * chunk and fails, then x=14.
     */
    private static Location stand(Location home) { for (int y : new int[]{0,1}) for (int[] delta : new int[][]{{1,0},{-1,0},{0,1},{0,-1},{2,0},{0,2},{0,0}}) { Location pos = home.clone().add(delta[0], y, delta[1]); if (safe(pos, home)) return pos; } return null; }
    /**
     * Also run inside the spawn callback, so the villager is tagged and protected before it enters
     * the world; AI is switched off only for Mob instances.
     */
    private void configure(LivingEntity e, String key, String name) { e.setInvulnerable(true); e.setPersistent(true); e.setRemoveWhenFarAway(false); e.setSilent(true); e.setCollidable(false); if (e instanceof Mob m) m.setAI(false); e.customName(Component.text("◇ " + name, NamedTextColor.GOLD)); e.setCustomNameVisible(true); e.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, key); }
    private void project(String key, JsonObject row, Location home) throws Exception {
        String p = path(key);
        // Identifies the home block by world UID and block coordinates; the villager is moved only
        // when this differs from the stored value or no villager is found.
        String authority = home.getWorld().getUID() + ":" + home.getBlockX() + ":" + home.getBlockY() + ":" + home.getBlockZ();
        LivingEntity npc = find(key, home);
        String previous = ledger.getString(p + ".home"); String name = row.has("name") ? row.get("name").getAsString() : "Organisation";
        if (npc == null || !authority.equals(previous)) {
            Location target = stand(home); if (target == null) throw new IllegalStateException("No safe standing space beside Home Block for " + key);
            // A failed teleport throws, leaving this key's ledger entry as it was and marking the
            // pass incomplete.
            if (npc == null) npc = home.getWorld().spawn(target, Villager.class, v -> { v.setProfession(Villager.Profession.LIBRARIAN); configure(v, key, name); });
            else if (!npc.teleport(target)) throw new IllegalStateException("Home NPC relocation pending for " + key);
        }
        // Reapplied every pass so a renamed organisation renames its villager; the ledger then
        // records where the villager actually stands.
        configure(npc, key, name); Location at = npc.getLocation();
        ledger.set(p + ".home", authority); ledger.set(p + ".entity", npc.getUniqueId().toString()); ledger.set(p + ".world", at.getWorld().getUID().toString()); ledger.set(p + ".x", at.getX()); ledger.set(p + ".y", at.getY()); ledger.set(p + ".z", at.getZ());
    }
    /**
     * Only a "minecraft" home in a loaded world yields a location, centred on the block by adding
     * 0.5 to x and z.
     */
    private static Location home(JsonObject r) { if (r.has("homeBlock") && !r.get("homeBlock").isJsonNull()) { JsonObject h = r.getAsJsonObject("homeBlock"); if (!"minecraft".equals(h.get("source").getAsString())) return null; World w = Bukkit.getWorld(UUID.fromString(h.get("worldUuid").getAsString())); if (w == null) return null; JsonObject p = h.getAsJsonObject("position"); return new Location(w, p.get("x").getAsDouble() + .5, p.get("y").getAsDouble(), p.get("z").getAsDouble() + .5); } return null; }
    /**
     * A missing lifecycle counts as inactive here.
     */
    private void desired(JsonArray rows, String kind, Set<String> owned, Map<String, JsonObject> active) { for (JsonElement row : rows) { JsonObject r = row.getAsJsonObject(); String id = r.get("id").getAsString(); if (!owned.contains(id) || !r.has("lifecycle") || !"active".equals(r.get("lifecycle").getAsString()) || r.has("hidden") && r.get("hidden").getAsBoolean() || r.has("homeProjection") && "shared-political".equals(r.get("homeProjection").getAsString()) || home(r) == null) continue; active.put(key(kind, id), r); } }
    /**
     * Only the ledger is consulted; live entities are not checked.
     */
    boolean absent(String kind, String id) { return !ledger.contains(path(key(kind, id))); }
    boolean reconcile(JsonArray clans, JsonArray companies, Set<String> owned, Set<String> towns, JsonArray review) throws Exception {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Home NPC mutation must run on the game thread");
        // Clans are filtered by owned and companies by towns; the TreeMap projects in sorted key
        // order.
        Map<String, JsonObject> active = new TreeMap<>(); desired(clans, "clan", owned, active); desired(companies, "company", towns, active);
        // Review entries of kind clan or company become retained keys, neither projected nor
        // removed this pass; other kinds are ignored.
        Set<String> retained = new HashSet<>(); if (review != null) for (JsonElement entry : review) { JsonObject r = entry.getAsJsonObject(); if (Set.of("clan", "company").contains(r.get("kind").getAsString())) retained.add(key(r.get("kind").getAsString(), r.get("id").getAsString())); }
        // Goes false whenever a projection or removal is left pending.
        boolean complete = true;
        // A failure for one organisation is logged and does not stop the others.
        for (Map.Entry<String, JsonObject> entry : active.entrySet()) if (!retained.contains(entry.getKey())) try { project(entry.getKey(), entry.getValue(), home(entry.getValue())); } catch (Exception pending) { complete = false; plugin.getLogger().warning("Home NPC pending: " + entry.getKey() + " (" + pending.getMessage() + ")"); }
        // Keys are copied because entries are removed while iterating. An unresolvable saved
        // position, or a chunk whose entities have not loaded yet, keeps the entry and marks the
        // pass incomplete.
        for (String kind : List.of("clan", "company")) { ConfigurationSection section = ledger.getConfigurationSection(kind); if (section == null) continue; for (String id : new HashSet<>(section.getKeys(false))) { String key = key(kind, id); if (active.containsKey(key) || retained.contains(key)) continue; Location old = saved(key); if (old == null) { complete = false; continue; } LivingEntity e = find(key, old); if (e == null && !old.getChunk().isEntitiesLoaded()) { complete = false; continue; } if (e != null) e.remove(); ledger.set(path(key), null); } }
        // The ledger is written even after pending failures, so partial progress persists; an
        // unchanged file is left alone, and a plain replacing move is used when the file system
        // refuses an atomic one.
        Path target = file.toPath(); Files.createDirectories(target.getParent()); String content = ledger.saveToString(); if (!Files.exists(target) || !Files.readString(target).equals(content)) { Path staging = target.resolveSibling("home-npc-projection.yml.tmp"); Files.writeString(staging, content); try { Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException unsupported) { Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING); } }
        return complete;
    }
}
