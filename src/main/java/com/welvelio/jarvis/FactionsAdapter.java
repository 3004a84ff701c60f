/*
 * Mirrors clan and war records into the factions plugin through reflective calls on its faction,
 * player and relationship services, and changes only factions whose ids are in the shared owned
 * set. reconcile makes several passes over the same records in order: it maps wanted memberships,
 * deletes archived factions, trims unwanted members, creates or updates active visible clans, then
 * sets parent relationships. Relationship ids are name-based UUIDs of a source string, so repeated
 * calls find and replace the same relationship. The owned set is mutated in place as factions are
 * created or deleted.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

/** Native-service boundary for the supported MedievalFactions API version. Only JARVIS-owned clans are changed. */
final class FactionsAdapter {
    private final Plugin plugin; private final Object factions, players, relationships; private final ClassLoader loader; private final Set<String> owned;

    boolean absent(String id) throws ReflectiveOperationException { return faction(id) == null; }

    FactionsAdapter(Plugin plugin, Set<String> owned) throws ReflectiveOperationException {
        this.plugin = plugin; this.owned = owned; this.loader = plugin.getClass().getClassLoader();
        // The reflective calls below are looked up by name, and they are only accepted against
        // this exact plugin version.
        if (!plugin.getDescription().getVersion().equals("11.1.0")) throw new IllegalStateException("Review the native adapter before upgrading MedievalFactions");
        Object services = NativeReflection.call(plugin, "getServices");
        factions = NativeReflection.call(services, "getFactionService"); players = NativeReflection.call(services, "getPlayerService"); relationships = NativeReflection.call(services, "getFactionRelationshipService");
    }

    private Class<?> type(String name) throws ClassNotFoundException {
        // Plugin types are loaded through the factions plugin's own class loader.
        return loader.loadClass("com.dansplugins.factionsystem." + name);
    }

    Object faction(String id) throws ReflectiveOperationException {
        return NativeReflection.call(factions, "getFactionByFactionId", id);
    }

    /**
     * Returns the number of factions created, deleted or saved with changes in the fourth pass;
     * member trims in the third pass are saved but not counted.
     */
    int reconcile(JsonArray records) throws ReflectiveOperationException {
        int changed = 0; Map<String, String> desiredClan = new HashMap<>();
        // The first pass maps each member UUID to its active, non-hidden clan. A malformed UUID,
        // or a player listed in two such clans, aborts before anything native is changed.
        for (JsonElement value : records) { JsonObject r = value.getAsJsonObject(); if ("active".equals(r.get("lifecycle").getAsString()) && !r.get("hidden").getAsBoolean()) for (JsonElement member : r.getAsJsonArray("members")) { String uuid = member.getAsJsonObject().get("uuid").getAsString(); UUID.fromString(uuid); if (desiredClan.put(uuid, r.get("id").getAsString()) != null) throw new IllegalStateException("Ambiguous clan membership"); } }
        // The second pass deletes archived factions that are owned and still present, and removes
        // their ids from owned.
        for (JsonElement value : records) { JsonObject r = value.getAsJsonObject(); String id = r.get("id").getAsString(); UUID.fromString(id); if ("archived".equals(r.get("lifecycle").getAsString()) && owned.contains(id) && faction(id) != null) { NativeReflection.result(NativeReflection.call(factions, "deleteFactionByFactionId", id)); owned.remove(id); changed++; } }
        for (JsonElement value : records) { JsonObject r = value.getAsJsonObject(); String id = r.get("id").getAsString(); UUID.fromString(id); Object old = faction(id); if (old != null && !owned.contains(id)) throw new IllegalStateException("Native faction identity is not managed by JARVIS"); if (old != null && "active".equals(r.get("lifecycle").getAsString())) { ArrayList<Object> kept = new ArrayList<>(); for (Object m : (List<?>) NativeReflection.call(old, "getMembers")) if (id.equals(desiredClan.get((String) NativeReflection.call(m, "getPlayerId")))) kept.add(m); if (kept.size() != ((List<?>) NativeReflection.call(old, "getMembers")).size()) NativeReflection.result(NativeReflection.call(factions, "save", NativeReflection.copyFaction(old, plugin, (String) NativeReflection.call(old, "getName"), (String) NativeReflection.call(old, "getDescription"), kept, NativeReflection.call(old, "getFlags")))); } }
        for (JsonElement value : records) {
            JsonObject r = value.getAsJsonObject(); String id = r.get("id").getAsString(); Object old = faction(id);
            // Any lifecycle other than active deletes an owned faction; active hidden clans are
            // left untouched.
            if (!"active".equals(r.get("lifecycle").getAsString())) { if (old != null && owned.contains(id)) { NativeReflection.result(NativeReflection.call(factions, "deleteFactionByFactionId", id)); owned.remove(id); changed++; } continue; }
            if (r.get("hidden").getAsBoolean()) continue;
            // The native name is the clan tag, and the description joins the clan's name and
            // description with " · ".
            String name = r.get("tag").getAsString(), description = r.get("name").getAsString() + " · " + r.get("description").getAsString();
            if (name.isBlank()) throw new IllegalStateException("Current clan tag required");
            // A missing faction is created under the record's id and added to owned.
            if (old == null) { old = NativeReflection.result(NativeReflection.call(factions, "createFaction", name, id)); owned.add(id); changed++; }
            Object roles = NativeReflection.call(old, "getRoles"); ArrayList<Object> members = new ArrayList<>();
            for (JsonElement entry : r.getAsJsonArray("members")) {
                JsonObject m = entry.getAsJsonObject(); String uuid = m.get("uuid").getAsString();
                // Unknown role strings fall back to Member.
                String role = switch (m.get("role").getAsString()) { case "owner" -> "Owner"; case "officer" -> "Officer"; default -> "Member"; };
                Object existing = NativeReflection.call(factions, "getFactionByPlayerId", uuid);
                // A player already in another native faction aborts the whole reconcile.
                if (existing != null && !id.equals(NativeReflection.call(existing, "getId"))) throw new IllegalStateException("Player belongs to an unmanaged native faction");
                Object person = NativeReflection.call(players, "getPlayerByPlayerId", uuid);
                // Players with no native record are saved first so they can hold a membership.
                if (person == null) person = NativeReflection.result(NativeReflection.call(players, "save", NativeReflection.construct(type("player.MfPlayer"), plugin, uuid, m.get("name").getAsString(), null)));
                // Power comes from the reputation level, or from null when reputation is JSON
                // null. The player is saved when fixed power is missing or when fixed or current
                // power differs exactly.
                if (m.has("reputation")) { JsonElement rep = m.get("reputation"); double power = ReputationPower.fromLevel(rep.isJsonNull() ? null : rep.getAsJsonObject().get("level").getAsInt()); Object fixed = NativeReflection.call(person, "getFixedPower"); if (fixed == null || Double.compare(((Number) fixed).doubleValue(), power) != 0 || Double.compare(((Number) NativeReflection.call(person, "getPower")).doubleValue(), power) != 0) NativeReflection.result(NativeReflection.call(players, "save", NativeReflection.copyPlayerPower(person, power))); }
                Object nativeRole = null; for (Object candidate : (Iterable<?>) roles) if (role.equals(NativeReflection.call(candidate, "getName"))) { nativeRole = candidate; break; }
                if (nativeRole == null) throw new IllegalStateException("Native default role unavailable");
                members.add(NativeReflection.construct(type("faction.MfFactionMember"), uuid, nativeRole, null));
            }
            Object flags = NativeReflection.call(old, "getFlags");
            // Protected clans have the neutral flag set to true; unprotected clans keep whatever
            // flags they already had.
            if (r.get("protected").getAsBoolean()) flags = NativeReflection.call(flags, "plus", Map.of(NativeReflection.call(NativeReflection.call(plugin, "getFlags"), "isNeutral"), Boolean.TRUE));
            // The save is skipped when name, description, member list and flag values all equal
            // the native ones; member equality relies on the native member type's equals.
            if (name.equals(NativeReflection.call(old, "getName")) && description.equals(NativeReflection.call(old, "getDescription")) && members.equals(NativeReflection.call(old, "getMembers")) && NativeReflection.call(flags, "getValuesByName").equals(NativeReflection.call(NativeReflection.call(old, "getFlags"), "getValuesByName"))) continue;
            NativeReflection.result(NativeReflection.call(factions, "save", NativeReflection.copyFaction(old, plugin, name, description, members, flags))); changed++;
        }
        for (JsonElement value : records) {
            JsonObject r = value.getAsJsonObject();
            if (!"active".equals(r.get("lifecycle").getAsString()) || r.get("hidden").getAsBoolean()) continue;
            String childId = r.get("id").getAsString();
            // A clan without a clan-kind parent has both of its parent relationships deleted.
            if (!r.has("parent") || r.get("parent").isJsonNull() || !"clan".equals(r.getAsJsonObject("parent").get("kind").getAsString())) { relation("parent:" + childId, "", "", "LIEGE", false); relation("parent:" + childId + ":reverse", "", "", "VASSAL", false); continue; }
            JsonObject p = r.getAsJsonObject("parent"); if (!"clan".equals(p.get("kind").getAsString())) continue;
            String parent = p.get("id").getAsString();
            // If either faction is missing natively, its relationships are left as they were.
            if (faction(childId) == null || faction(parent) == null) continue;
            // The child is stored as LIEGE toward the parent and the parent as VASSAL toward the
            // child, under separate forward and reverse ids.
            relation("parent:" + childId, childId, parent, "LIEGE", true); relation("parent:" + childId + ":reverse", parent, childId, "VASSAL", true);
        }
        return changed;
    }

    boolean war(JsonObject war) throws ReflectiveOperationException {
        String key = war.get("keyId").getAsString(); boolean active = war.get("active").getAsBoolean();
        // An ended war deletes both directions and reports success.
        if (!active) { relation("war:" + key, "", "", "AT_WAR", false); relation("war:" + key + ":reverse", "", "", "AT_WAR", false); return true; }
        String a = war.get("attackerId").getAsString(), b = war.get("defenderId").getAsString();
        // Returns false, leaving any existing war relationship unchanged, when either side is not
        // owned or not present.
        if (!owned.contains(a) || !owned.contains(b) || faction(a) == null || faction(b) == null) return false;
        relation("war:" + key, a, b, "AT_WAR", active); relation("war:" + key + ":reverse", b, a, "AT_WAR", active); return true;
    }

    private void relation(String source, String a, String b, String kind, boolean active) throws ReflectiveOperationException {
        // The same source string always yields the same relationship id, so callers can update or
        // delete it without storing it.
        String id = UUID.nameUUIDFromBytes(("jarvis:" + source).getBytes(StandardCharsets.UTF_8)).toString();
        Object existing = NativeReflection.call(relationships, "getRelationshipByRelationshipId", id);
        if (!active) { if (existing != null) NativeReflection.result(NativeReflection.call(relationships, "deleteRelationshipByRelationshipId", id)); return; }
        // An existing relationship with the same factions and type is left as is; otherwise it is
        // deleted and saved again with the new values.
        if (existing != null && a.equals(NativeReflection.call(existing, "getFactionId")) && b.equals(NativeReflection.call(existing, "getTargetId")) && kind.equals(NativeReflection.call(existing, "getType").toString())) return;
        Object nativeType = Enum.valueOf((Class<Enum>) type("relationship.MfFactionRelationshipType"), kind);
        if (existing != null) NativeReflection.result(NativeReflection.call(relationships, "deleteRelationshipByRelationshipId", id));
        NativeReflection.result(NativeReflection.call(relationships, "save", NativeReflection.construct(type("relationship.MfFactionRelationship"), id, a, b, nativeType, null)));
    }
}
