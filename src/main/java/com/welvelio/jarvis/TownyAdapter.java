/*
 * Mirrors a company and office directory, passed in as JSON rows, into Towny towns and nations
 * through reflective calls, and records the identities it manages in the two caller-supplied sets,
 * which it adds to and removes from. Each town and nation reuses the UUID of its row, and a town
 * or nation with that UUID that is not in the managed sets makes the pass throw. Reconcile runs in
 * order: it creates or renames towns, gives each office a town and nation, attaches companies to
 * nations through their parent chains, syncs mayors, residents, trust and assistant ranks, and
 * deletes towns of archived companies. Every town gets a deterministic NPC caretaker that is used
 * as mayor whenever no suitable player is available.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

final class TownyAdapter {
    private final Object universe, data;
    /**
     * Ids of the towns and nations this adapter owns; the references are kept rather than copied,
     * so the caller sees every addition and removal.
     */
    private final Set<String> towns, nations;

    /** True when Towny has no town with the given id. */
    boolean absent(String id) throws ReflectiveOperationException { return town(id) == null; }

    TownyAdapter(Plugin towny, Set<String> towns, Set<String> nations) throws ReflectiveOperationException {
        this.towns = towns; this.nations = nations;
        // Refuses to run against any Towny release except the exact version string shown, because
        // every method after this point is called by name.
        if (!towny.getDescription().getVersion().equals("0.103.2.0")) {
            throw new IllegalStateException("Review the adapter before upgrading Towny");
        }
        // TownyUniverse is loaded through Towny's own class loader, so this plugin needs no
        // compile-time dependency on Towny.
        universe = NativeReflection.callStatic(towny.getClass().getClassLoader()
                .loadClass("com.palmergames.bukkit.towny.TownyUniverse"), "getInstance");
        data = NativeReflection.call(universe, "getDataSource");
    }

    /** Sanitised Towny name built from the display name and a prefix of the id. */
    private static String nativeName(String name, String id) {
        // Each run of characters outside letters, digits, underscore and hyphen becomes one
        // underscore; for example "Acme Corp!" becomes "Acme_Corp_".
        String clean = name.replaceAll("[^A-Za-z0-9_-]", "_").replaceAll("_+", "_");
        // Only an empty name can be blank at this point, because every other character maps at
        // least to an underscore.
        if (clean.isBlank()) clean = "Organisation";
        // Keeps at most 13 characters, then appends the first 6 id characters, so names are at
        // most 20 long; for example "Acme_Corp_" with id "1234abcd-…" gives "Acme_Corp__1234ab".
        return clean.substring(0, Math.min(clean.length(), 13)) + "_" + id.substring(0, 6);
    }
    private Object town(String id) throws ReflectiveOperationException {
        return NativeReflection.call(universe, "getTown", UUID.fromString(id));
    }
    private Object nation(String id) throws ReflectiveOperationException {
        return NativeReflection.call(universe, "getNation", UUID.fromString(id));
    }

    private Object resident(String uuid, String name) throws ReflectiveOperationException {
        // A resident is matched by UUID first, so a player who has changed name is still found.
        UUID id = UUID.fromString(uuid); Object r = NativeReflection.call(universe, "getResident", id);
        if (r != null) return r;
        // A name that cannot be used as a Minecraft name is replaced by "key_" plus the first 12
        // hex digits of the UUID, which is 16 characters.
        String safe = name.matches("[A-Za-z0-9_]{1,16}") ? name : "key_" + uuid.replace("-", "").substring(0, 12);
        Object collision = NativeReflection.call(universe, "getResident", safe);
        // Creating a resident with a name that another UUID already holds is refused instead of
        // merging the two identities.
        if (collision != null) throw new IllegalStateException("Native resident name collision");
        return NativeReflection.call(data, "newResident", safe, id);
    }

    /** Deterministic NPC caretaker resident for the town with the given id. */
    private Object npc(String id) throws ReflectiveOperationException {
        // A name-based UUID from a fixed prefix plus the id, so every pass, and every restart,
        // resolves the same caretaker for the same town.
        String uuid = UUID.nameUUIDFromBytes(("jarvis:towny-custodian:" + id).getBytes(StandardCharsets.UTF_8)).toString();
        // "jv_" plus 12 hex digits is 15 characters, so it passes the name check in resident and
        // is never replaced by the "key_" form.
        Object r = resident(uuid, "jv_" + id.replace("-", "").substring(0, 12));
        NativeReflection.call(r, "setNPC", true);
        return r;
    }

    private Object ensureTown(String id, String name) throws ReflectiveOperationException {
        Object t = town(id);
        // An existing town may be adopted only when its id is already managed, so towns created by
        // players or other plugins are never taken over.
        if (t != null && !towns.contains(id)) throw new IllegalStateException("Town identity is not managed by JARVIS");
        String desired = nativeName(name, id);
        if (t == null) {
            // The town is looked up again by UUID after creation rather than taken from the call's
            // return value.
            NativeReflection.call(universe, "newTownInternal", desired, UUID.fromString(id)); t = town(id);
            // The id is recorded before the caretaker is created, so a later failure still leaves
            // the town counted as managed.
            towns.add(id); Object caretaker = npc(id);
            NativeReflection.call(caretaker, "setTown", t); NativeReflection.call(t, "setMayor", caretaker);
            NativeReflection.call(data, "saveResident", caretaker); NativeReflection.call(data, "saveTown", t);
        } else if (!desired.equals(NativeReflection.call(t, "getName"))) {
            NativeReflection.call(data, "renameTown", t, desired);
        }
        return t;
    }

    private Object ensureNation(String id, String name, Object capital) throws ReflectiveOperationException {
        Object n = nation(id);
        if (n != null && !nations.contains(id)) throw new IllegalStateException("Nation identity is not managed by JARVIS");
        String desired = nativeName(name, id);
        if (n == null) {
            NativeReflection.call(data, "newNation", desired, UUID.fromString(id)); n = nation(id);
            // The capital joins the nation before it is made capital; assignNation throws if that
            // town is still in an unmanaged nation.
            nations.add(id); assignNation(capital, n); NativeReflection.call(n, "setCapital", capital);
            NativeReflection.call(data, "saveTown", capital); NativeReflection.call(data, "saveNation", n);
        } else if (!desired.equals(NativeReflection.call(n, "getName"))) {
            NativeReflection.call(data, "renameNation", n, desired);
        }
        return n;
    }

    private void assignNation(Object t, Object n) throws ReflectiveOperationException {
        Object old = (boolean) NativeReflection.call(t, "hasNation") ? NativeReflection.call(t, "getNation") : null;
        // Compared by identity, which relies on Towny handing back the same objects for the same
        // town or nation.
        if (old == n) return;
        // A town is never pulled out of a nation that this adapter does not manage.
        if (old != null && !nations.contains(NativeReflection.call(old, "getUUID").toString()))
            throw new IllegalStateException("Town belongs to an unmanaged nation");
        if (old != null) NativeReflection.call(t, "removeNation");
        NativeReflection.call(t, "setNation", n); NativeReflection.call(data, "saveTown", t);
        NativeReflection.call(data, "saveNation", n);
        // The old nation is saved too, because removing the town changed its member list.
        if (old != null) NativeReflection.call(data, "saveNation", old);
    }

    /** Returns the net change in the number of managed towns and nations after this pass. */
    int reconcile(JsonArray companyRows, JsonArray officeRows) throws ReflectiveOperationException {
        // TreeMaps process rows in id order, so every pass creates and changes objects in the same
        // order; companies that are not active, or that are hidden, are skipped entirely,
        // including their residents.
        Map<String, JsonObject> companies = new TreeMap<>(), offices = new TreeMap<>();
        for (JsonElement v : companyRows) {
            JsonObject r = v.getAsJsonObject();
            if ("active".equals(r.get("lifecycle").getAsString()) && !r.get("hidden").getAsBoolean())
                companies.put(r.get("id").getAsString(), r);
        }
        for (JsonElement v : officeRows) {
            JsonObject r = v.getAsJsonObject(); offices.put(r.get("id").getAsString(), r);
        }
        // Snapshot used for the net change returned at the end.
        int before = towns.size() + nations.size();
        for (JsonObject r : companies.values()) ensureTown(r.get("id").getAsString(), r.get("name").getAsString());
        Map<String, Object> officeNations = new HashMap<>();
        for (JsonObject r : offices.values()) {
            // An office gets a town and a nation under the same id, and its town is that nation's
            // capital.
            String id = r.get("id").getAsString(); Object cap = ensureTown(id, r.get("name").getAsString());
            Object n = ensureNation(id, r.get("name").getAsString(), cap);
            // Keyed by officeKey, not by id, because company parents of kind "politics" point at
            // the office key.
            officeNations.put(r.get("officeKey").getAsString(), n);
        }
        for (JsonObject r : companies.values()) {
            // Climbs the parent chain: a "politics" parent yields that office's nation, an active
            // "company" parent moves root up one level, and anything else stops the climb. For
            // example C→B→A, with A having no parent, attaches C, B and A to a nation with A's id
            // and A's town as capital.
            String id = r.get("id").getAsString(), root = id; HashSet<String> seen = new HashSet<>();
            Object officeNation = null;
            for (JsonObject node = r; node.has("parent") && !node.get("parent").isJsonNull();
                 node = companies.get(root)) {
                // The seen set holds each root visited, so a chain that returns to an earlier
                // company throws instead of looping forever.
                if (!seen.add(root)) throw new IllegalStateException("Company parent cycle");
                JsonObject p = node.getAsJsonObject("parent"); String kind = p.get("kind").getAsString();
                String parent = p.get("id").getAsString();
                if (kind.equals("politics")) {
                    officeNation = officeNations.get(parent);
                    if (officeNation == null) throw new IllegalStateException("Political nation not available");
                    break;
                }
                // An unknown kind, or a parent company that is hidden, inactive or missing, ends
                // the climb at the current root.
                if (!kind.equals("company") || !companies.containsKey(parent)) break;
                root = parent;
            }
            // A company with no usable parent becomes root of its own nation, with its own town as
            // capital.
            Object n = officeNation != null ? officeNation : ensureNation(root,
                    companies.get(root).get("name").getAsString(), town(root));
            assignNation(town(id), n);
        }
        for (JsonObject r : companies.values()) {
            String id = r.get("id").getAsString(); Object t = town(id); Set<String> desired = new HashSet<>();
            Object caretaker = npc(id); String owner = null;
            for (JsonElement v : r.getAsJsonArray("members")) {
                // If several members have the owner role, the last one in the array wins.
                JsonObject m = v.getAsJsonObject(); if ("owner".equals(m.get("role").getAsString())) owner = m.get("uuid").getAsString();
            }
            // A mayor who is neither the current owner nor the caretaker is handed back to the
            // caretaker before members are processed.
            if (!Objects.equals(owner, NativeReflection.call(NativeReflection.call(t, "getMayor"), "getUUID").toString())
                    && NativeReflection.call(t, "getMayor") != caretaker) {
                NativeReflection.call(t, "setMayor", caretaker); NativeReflection.call(data, "saveTown", t);
            }
            for (JsonElement v : r.getAsJsonArray("members")) {
                JsonObject m = v.getAsJsonObject(); String uuid = m.get("uuid").getAsString(); desired.add(uuid);
                Object person = resident(uuid, m.get("name").getAsString());
                // Every member is trusted, even one whose town is elsewhere.
                if (!(boolean) NativeReflection.call(t, "hasTrustedResident", person)) {
                    NativeReflection.call(t, "addTrustedResident", person); NativeReflection.call(data, "saveTown", t);
                }
                // A member already in another town is not moved, so the rank and mayor steps below
                // apply only to residents of this town.
                if (!(boolean) NativeReflection.call(person, "hasTown")) {
                    NativeReflection.call(person, "setTown", t); NativeReflection.call(data, "saveResident", person);
                    NativeReflection.call(data, "saveTown", t);
                }
                if (NativeReflection.call(person, "getTown") == t) {
                    String role = m.get("role").getAsString();
                    if (role.equals("owner") && NativeReflection.call(t, "getMayor") != person) {
                        NativeReflection.call(t, "setMayor", person); NativeReflection.call(data, "saveTown", t);
                    }
                    boolean assistant = role.equals("officer");
                    if (assistant != (boolean) NativeReflection.call(person, "hasTownRank", "assistant")) {
                        // Only the "officer" role gives the assistant rank; any other role removes
                        // it.
                        NativeReflection.call(person, assistant ? "addTownRank" : "removeTownRank", "assistant");
                        NativeReflection.call(data, "saveResident", person);
                    }
                }
            }
            // The resident list is copied because removeTown changes it during the loop, and
            // residents are removed before managers are added to desired, so a manager who is not
            // a member loses residency but keeps trust.
            for (Object p : new ArrayList<>((Collection<?>) NativeReflection.call(t, "getResidents"))) {
                if (p != caretaker && !desired.contains(NativeReflection.call(p, "getUUID").toString())) {
                    // A departing mayor is replaced by the caretaker first, so the town never
                    // keeps a removed resident as mayor.
                    if (NativeReflection.call(t, "getMayor") == p) NativeReflection.call(t, "setMayor", caretaker);
                    NativeReflection.call(p, "removeTown"); NativeReflection.call(data, "saveResident", p);
                    NativeReflection.call(data, "saveTown", t);
                }
            }
            if (r.has("managers")) {
                for (JsonElement v : r.getAsJsonArray("managers")) {
                    JsonObject m = v.getAsJsonObject(); desired.add(m.get("uuid").getAsString());
                    Object p = resident(m.get("uuid").getAsString(), m.get("name").getAsString());
                    if (!(boolean) NativeReflection.call(t, "hasTrustedResident", p)) {
                        NativeReflection.call(t, "addTrustedResident", p); NativeReflection.call(data, "saveTown", t);
                    }
                }
            }
            // Trust is trimmed to members plus managers; the caretaker is never added to desired,
            // so it loses trust if it had any.
            for (Object p : new ArrayList<>((Collection<?>) NativeReflection.call(t, "getTrustedResidents"))) {
                if (!desired.contains(NativeReflection.call(p, "getUUID").toString())) {
                    NativeReflection.call(t, "removeTrustedResident", p); NativeReflection.call(data, "saveTown", t);
                }
            }
        }
        for (JsonObject r : offices.values()) {
            String id = r.get("id").getAsString(); Object cap = town(id), caretaker = npc(id);
            // An office capital is run by at most one player, its leader; a null leader leaves
            // only the caretaker.
            JsonObject leader = r.get("leader").isJsonNull() ? null : r.getAsJsonObject("leader");
            String owner = leader == null ? null : leader.get("uuid").getAsString();
            if (!Objects.equals(owner, NativeReflection.call(NativeReflection.call(cap, "getMayor"), "getUUID").toString())
                    && NativeReflection.call(cap, "getMayor") != caretaker) NativeReflection.call(cap, "setMayor", caretaker);
            // Any resident who is not the leader is removed from the office capital.
            for (Object p : new ArrayList<>((Collection<?>) NativeReflection.call(cap, "getResidents")))
                if (p != caretaker && !Objects.equals(owner, NativeReflection.call(p, "getUUID").toString())) {
                    NativeReflection.call(p, "removeTown"); NativeReflection.call(data, "saveResident", p);
                }
            for (Object p : new ArrayList<>((Collection<?>) NativeReflection.call(cap, "getTrustedResidents")))
                if (!Objects.equals(owner, NativeReflection.call(p, "getUUID").toString()))
                    NativeReflection.call(cap, "removeTrustedResident", p);
            if (leader != null) {
                // The leader is trusted and, if townless, joined; if the leader already lives in
                // another town, the caretaker stays mayor.
                Object p = resident(owner, leader.get("name").getAsString());
                NativeReflection.call(cap, "addTrustedResident", p);
                if (!(boolean) NativeReflection.call(p, "hasTown")) {
                    NativeReflection.call(p, "setTown", cap); NativeReflection.call(data, "saveResident", p);
                }
                if (NativeReflection.call(p, "getTown") == cap) NativeReflection.call(cap, "setMayor", p);
            }
            // Saved once per office, after all changes to the capital and its nation.
            NativeReflection.call(data, "saveTown", cap); NativeReflection.call(data, "saveNation", nation(id));
        }
        // Remove managed towns whose company has been archived, and the nation that such a town
        // headed.
        for (JsonElement v : companyRows) {
            JsonObject r = v.getAsJsonObject(); String id = r.get("id").getAsString();
            if ("archived".equals(r.get("lifecycle").getAsString()) && towns.contains(id) && town(id) != null) {
                NativeReflection.call(data, "removeTown", town(id), false); towns.remove(id);
                // The nation is removed only when it was managed under the same id, which means
                // the archived company was the root of that nation.
                if (nations.remove(id) && nation(id) != null) NativeReflection.call(data, "removeNation", nation(id));
            }
        }
        // Positive when towns or nations were created and negative when archived ones were
        // removed; for example 5 before and 7 after gives 2.
        return towns.size() + nations.size() - before;
    }
}
