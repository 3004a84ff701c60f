/*
 * Pulls this server's central organisation state and applies it to MedievalFactions, Towny,
 * WorldGuard, organisation homes and optional home NPCs. An async timer and on-demand requests
 * both run refresh. Refresh skips unchanged state, reconciles factions on its own thread, then
 * hands Towny, WorldGuard, home and NPC work to the main thread and waits up to 20 seconds for it.
 * Owned faction ids, town and nation sets and war receipts are saved to native-receipts.yml, so
 * later runs can retire what this worker created. Relocation cleanups are acknowledged only after
 * that save.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Applies only server-filtered central clan, company, office, and war keys. */
final class NativeKeyWorker implements AutoCloseable {
    private final JavaPlugin plugin; private final SharedGameApi api; private final FactionsAdapter factions;
    /**
     * The owned set is handed to FactionsAdapter and written back by save, so faction ownership
     * survives restarts; busy keeps two refresh runs from overlapping.
     */
    private final Set<String> owned = new HashSet<>(); private final AtomicBoolean busy = new AtomicBoolean();
    private final Set<String> towns = new HashSet<>(); private final Set<String> nations = new HashSet<>();
    private final TownyAdapter towny; private final Path receipt; private final BukkitTask task;
    /**
     * closed is volatile because the async refresh and main-thread tasks both read it after close
     * sets it.
     */
    private volatile boolean closed; private volatile String status = "Waiting for central organisation keys";
    /**
     * previousFailure lets each distinct failure be logged once; appliedState is the fingerprint
     * of the last state that was fully applied.
     */
    private String previousFailure = "", appliedState = "";
    private final NativeHomes homes;
    /**
     * homeNpcPending forces a refresh to reapply even when the fingerprint has not changed.
     */
    private final OrganisationHomeNpcs homeNpcs; private volatile boolean homeNpcPending;
    private final NativeWorldGuard worldGuard;
    /**
     * Kept sorted by war key; each value holds the keyId, attackerId, defenderId and active fields
     * of a war already applied.
     */
    private final Map<String, JsonObject> warReceipts = new TreeMap<>();
    /**
     * Receipts are loaded before the adapters are built so that they receive the persisted sets. A
     * missing or disabled plugin throws, and then no timer is started.
     */
    NativeKeyWorker(JavaPlugin plugin, SharedGameApi api) throws ReflectiveOperationException {
        this.plugin = plugin; this.api = api; receipt = plugin.getDataFolder().toPath().resolve("native-receipts.yml");
        homes = new NativeHomes(plugin);
        homeNpcs = new OrganisationHomeNpcs(plugin); worldGuard = new NativeWorldGuard(plugin);
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(receipt.toFile());
        owned.addAll(saved.getStringList("factions"));
        towns.addAll(saved.getStringList("towns")); nations.addAll(saved.getStringList("nations"));
        for (String text : saved.getStringList("wars")) {
            JsonObject row = JsonParser.parseString(text).getAsJsonObject();
            // The key is normalised through UUID parsing, so a malformed row throws and aborts
            // construction.
            String key = UUID.fromString(row.get("keyId").getAsString()).toString();
            // Rejects stored war receipts whose participant ids are not valid UUIDs.
            UUID.fromString(row.get("attackerId").getAsString()); UUID.fromString(row.get("defenderId").getAsString());
            warReceipts.put(key, row);
        }
        Plugin nativePlugin = Bukkit.getPluginManager().getPlugin("MedievalFactions");
        if (nativePlugin == null || !nativePlugin.isEnabled()) throw new IllegalStateException("MedievalFactions unavailable");
        factions = new FactionsAdapter(nativePlugin, owned);
        Plugin townyPlugin = Bukkit.getPluginManager().getPlugin("Towny");
        if (townyPlugin == null || !townyPlugin.isEnabled()) throw new IllegalStateException("Towny unavailable");
        towny = new TownyAdapter(townyPlugin, towns, nations);
        // First run comes 60 ticks after start, then one every 300 ticks, off the main thread.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refresh, 60L, 300L);
    }
    String status() { return status; }
    /**
     * An extra run is simply dropped if another refresh already holds busy.
     */
    void request() { Bukkit.getScheduler().runTaskAsynchronously(plugin, this::refresh); }
    private void refresh() {
        // compareAndSet makes only one caller proceed; the finally block always releases the flag.
        if (closed || !busy.compareAndSet(false, true)) return;
        try {
            // The default key is the name of the directory two levels above the data folder, with
            // underscores turned into hyphens. For example, /srv/giedi_prime/plugins/X gives
            // giedi-prime.
            String folder = plugin.getDataFolder().getAbsoluteFile().getParentFile().getParentFile().getName().replace('_', '-');
            String server = plugin.getConfig().getString("native.server-key", folder);
            if (!Set.of("lobby", "caladan", "giedi-prime", "kaitain", "sigma-draconis-iv", "arrakis").contains(server)) throw new IllegalStateException("Native server key is not configured");
            JsonObject state = api.nativeState(server); if (closed) return;
            // The fingerprint is the JSON text of each section joined together; an absent optional
            // section adds an empty string.
            String desired = state.get("clans").toString() + state.get("companies") + state.get("offices") + state.get("wars")
                    + (state.has("relocations") ? state.get("relocations") : "") + (state.has("review") ? state.get("review") : "")
                    + (state.has("imperialAppearance") ? state.get("imperialAppearance") : "");
            // The Kaitain quest NPC is updated on the main thread on every run, before the
            // unchanged-state check. A null or absent appearance passes three nulls, and
            // reflection or parse failures are ignored.
            if (server.equals("kaitain")) {
                JsonObject appearance = state.has("imperialAppearance") && !state.get("imperialAppearance").isJsonNull()
                        ? state.getAsJsonObject("imperialAppearance") : null;
                Bukkit.getScheduler().runTask(plugin, () -> { try {
                    Plugin gui = Bukkit.getPluginManager().getPlugin("WelvelioGUI");
                    if (gui != null && gui.isEnabled()) gui.getClass().getMethod("updateImperialQuestNpc", UUID.class, String.class, String.class)
                            .invoke(gui, appearance == null ? null : UUID.fromString(appearance.get("uuid").getAsString()),
                                    appearance == null ? null : appearance.get("name").getAsString(),
                                    appearance == null ? null : appearance.get("term").getAsString());
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) { } });
            }
            // Skips all further work only when nothing changed and no NPC retry is outstanding.
            if (desired.equals(appliedState) && !homeNpcPending) return;
            // Caps the input at 512 clans and 1000 wars; either overflow fails the whole run.
            JsonArray incoming = state.getAsJsonArray("clans"); if (incoming == null || incoming.size() > 512 || state.getAsJsonArray("wars").size() > 1000) throw new IllegalStateException("Native inventory invalid");
            // Works on a copy so the archived stubs added below do not alter the state's own clans
            // array.
            JsonArray records = incoming.deepCopy(); HashSet<String> present = new HashSet<>(); for (JsonElement value : records) present.add(value.getAsJsonObject().get("id").getAsString());
            // Collects only clan entries under review, which NativeProjectionScope.retired takes
            // along with the owned and present sets.
            HashSet<String> review = new HashSet<>(); if (state.has("review")) for (JsonElement value : state.getAsJsonArray("review")) { JsonObject row = value.getAsJsonObject(); if ("clan".equals(row.get("kind").getAsString())) review.add(row.get("id").getAsString()); }
            // Each retired id is sent to reconcile as a minimal record with lifecycle archived.
            for (String id : NativeProjectionScope.retired(owned, present, review)) { JsonObject retired = new JsonObject(); retired.addProperty("id", id); retired.addProperty("lifecycle", "archived"); records.add(retired); }
            int changed = factions.reconcile(records); int wars = 0; homes.factions(records, owned);
            CompletableFuture<Integer> nativeDone = new CompletableFuture<>(); ArrayList<JsonObject> cleanupReady = new ArrayList<>();
            // Towny, WorldGuard, home and NPC calls run on the main server thread; the future
            // carries either the Towny change count or the failure.
            Bukkit.getScheduler().runTask(plugin, () -> { try {
                if (closed) throw new IllegalStateException("Translator stopped");
                int count = towny.reconcile(state.getAsJsonArray("companies"), state.getAsJsonArray("offices"));
                homes.towns(state.getAsJsonArray("companies"), "company", towns); homes.towns(state.getAsJsonArray("offices"), "protected", towns);
                worldGuard.reconcile(records, "clan", state.getAsJsonArray("wars"));
                worldGuard.reconcile(state.getAsJsonArray("companies"), "company", state.getAsJsonArray("wars"));
                worldGuard.reconcile(state.getAsJsonArray("offices"), "protected", state.getAsJsonArray("wars"));
                if (plugin.getConfig().getBoolean("pol-home-npcs-enabled", false)) {
                    try {
                        // A false result from reconcile leaves the NPC retry flag set for the next
                        // run.
                        homeNpcPending = !homeNpcs.reconcile(records, state.getAsJsonArray("companies"), owned, towns,
                                state.has("review") ? state.getAsJsonArray("review") : null);
                    } catch (Exception unavailable) {
                        homeNpcPending = true;
                        plugin.getLogger().warning("Home NPC projection awaiting retry; native Home Block and war services remain intact.");
                    }
                }
                // A relocation counts as ready only once WorldGuard, and Towny for companies, no
                // longer hold it. Otherwise the whole block throws. One whose NPC still exists is
                // deferred and not acknowledged.
                if (state.has("relocations")) for (JsonElement entry : state.getAsJsonArray("relocations")) {
                    JsonObject op = entry.getAsJsonObject(); String kind = op.get("kind").getAsString(), id = op.get("id").getAsString();
                    if (!Set.of("clan", "company").contains(kind) || !worldGuard.absent(kind, id)
                            || kind.equals("company") && !towny.absent(id)) throw new IllegalStateException("Relocation cleanup is not complete");
                    if (plugin.getConfig().getBoolean("pol-home-npcs-enabled", false) && !homeNpcs.absent(kind, id)) {
                        homeNpcPending = true; continue;
                    }
                    cleanupReady.add(op);
                }
                nativeDone.complete(count);
            } catch (Exception failure) { nativeDone.completeExceptionally(failure); } });
            // A timeout throws here, but the main-thread task may still run later.
            int townChanges = nativeDone.get(20, TimeUnit.SECONDS);
            TreeMap<String, JsonObject> desiredWars = new TreeMap<>();
            for (JsonElement value : state.getAsJsonArray("wars")) {
                // A repeated keyId fails the run rather than letting one entry replace the other.
                JsonObject war = value.getAsJsonObject(); if (desiredWars.putIfAbsent(war.get("keyId").getAsString(), war) != null) throw new IllegalStateException("Duplicate native war key");
            }
            // A receipted war that is no longer desired is sent as inactive. Its receipt stays if
            // factions.war returns false, so the end is retried next run.
            for (String key : List.copyOf(warReceipts.keySet())) if (!desiredWars.containsKey(key)) {
                JsonObject ended = warReceipts.get(key).deepCopy(); ended.addProperty("active", false);
                if (factions.war(ended)) warReceipts.remove(key);
            }
            for (Map.Entry<String, JsonObject> entry : desiredWars.entrySet()) {
                if (closed) break; JsonObject war = entry.getValue();
                if (factions.war(war)) {
                    // Only active wars that were applied get a receipt, trimmed to the four fields
                    // the constructor reads back.
                    if (war.get("active").getAsBoolean()) { wars++; JsonObject proof = new JsonObject(); for (String field : List.of("keyId", "attackerId", "defenderId", "active")) proof.add(field, war.get(field)); warReceipts.put(entry.getKey(), proof); }
                    else warReceipts.remove(entry.getKey());
                }
            }
            // Receipts are saved before any cleanup acknowledgement is sent.
            save(); homes.save();
            for (JsonObject op : cleanupReady) {
                // A clan faction still present fails the run before the API is told its old home
                // is clean.
                if (op.get("kind").getAsString().equals("clan") && !factions.absent(op.get("id").getAsString())) throw new IllegalStateException("Native faction remains at the old home");
                JsonObject ack = new JsonObject(); ack.addProperty("server", server); ack.add("requestId", op.get("requestId")); ack.add("keyId", op.get("keyId")); api.homeCleanup(ack);
            }
            // appliedState is set only here, so any exception makes the next run redo the full
            // reconcile.
            appliedState = desired; status = "Central keys connected; " + owned.size() + " clans, " + towns.size() + " towns, " + nations.size() + " nations, " + wars + " wars";
            // Logs only when something changed or when recovering from an earlier failure.
            if (changed > 0 || townChanges != 0 || !previousFailure.isEmpty()) plugin.getLogger().info(status + "; " + changed + " clan changes applied");
            previousFailure = "";
        } catch (Exception failure) {
            status = "Native key processing pending: " + failure.getClass().getSimpleName();
            String reason = failure.getClass().getSimpleName() + ":" + failure.getMessage();
            if (!reason.equals(previousFailure)) { plugin.getLogger().warning(status + " (" + failure.getMessage() + ")"); previousFailure = reason; }
            // Saves even on failure so that ownership and war receipts from partial progress are
            // kept.
            try { save(); } catch (IOException ignored) { plugin.getLogger().warning("Native ownership receipt could not be saved"); }
        } finally { busy.set(false); }
    }
    private void save() throws IOException {
        Files.createDirectories(receipt.getParent());
        // Sorted lists give stable text, so an unchanged state compares equal below and no write
        // happens.
        YamlConfiguration yml = new YamlConfiguration(); yml.set("factions", owned.stream().sorted().toList());
        yml.set("towns", towns.stream().sorted().toList()); yml.set("nations", nations.stream().sorted().toList());
        yml.set("wars", warReceipts.values().stream().map(JsonElement::toString).toList());
        String text = yml.saveToString(); if (Files.exists(receipt) && Files.readString(receipt).equals(text)) return;
        // Writes to a sibling temp file and then renames it over the receipt. A non-atomic replace
        // is used where atomic moves are unsupported.
        Path staging = receipt.resolveSibling("native-receipts.yml.tmp"); Files.writeString(staging, text);
        try { Files.move(staging, receipt, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(staging, receipt, StandardCopyOption.REPLACE_EXISTING); }
    }
    /**
     * Requests already queued still start, but they return at once because closed is set.
     */
    @Override public void close() { closed = true; task.cancel(); }
}
