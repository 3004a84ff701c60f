package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reports quest progress seen in play to the website through its quests call. Every observation is
 * made on the server thread, so it is only queued here; one background thread sends the queue in
 * order. Each observation carries an id and a time that a retry or a replayed receipt repeats, so
 * the website can take each one once.
 */
final class QuestObservations {
    /**
     * An observation is tried five times, 10, 20, 40 and 80 seconds apart, then dropped with a
     * warning. Stored receipts are replayed on the next join, so only live credits can be lost.
     */
    private static final int TRIES = 5;
    private final Plugin plugin;
    private final SharedGameApi api;
    private final String server;
    /**
     * Bounded, so a website that stays down cannot grow it without limit. A full queue refuses new
     * observations: husbandry answers false and the other calls throw.
     */
    private final BlockingQueue<JsonObject> outbox = new LinkedBlockingQueue<>(256);
    private final Thread sender;
    private volatile boolean closed;

    QuestObservations(Plugin plugin, SharedGameApi api, String server) {
        this.plugin = plugin; this.api = api; this.server = server;
        sender = new Thread(this::send, "JarvisTranslator quest observations");
        sender.setDaemon(true);
        sender.start();
    }

    void paidElytra(Player p, ExchangeInventory.PaidFlight receipt) { enqueue(observation(p, "flight_elytra_paid", receipt.id(), 1, receipt.server(), receipt.occurredAt())); }

    void houseMentorIntroduction(Player p, String role) {
        JsonObject q = observation(p, "house_mentor_introduction", UUID.randomUUID(), 1, server, System.currentTimeMillis());
        q.addProperty("role", role);
        enqueue(q);
    }

    // The delivery's own event id is the observation id; it is reported when it completes.
    void smugglerDelivery(Player p, UUID eventId, String commodity, int amount, int distance, boolean opposed, UUID source, UUID destination, long startedAt) {
        JsonObject q = observation(p, "smuggler_delivery", eventId, amount, server, System.currentTimeMillis());
        q.addProperty("commodity", commodity); q.addProperty("distance", distance); q.addProperty("opposed", opposed);
        q.addProperty("source", source.toString()); q.addProperty("destination", destination.toString()); q.addProperty("startedAt", startedAt);
        enqueue(q);
    }

    /**
     * The id is derived from the player, kind, source and time, so a caller that reports the same
     * activity again sends the same id.
     */
    void bounty(Player p, String kind, UUID source, long occurredAt) {
        UUID id = UUID.nameUUIDFromBytes(("bounty:" + p.getUniqueId() + ":" + kind + ":" + source + ":" + occurredAt).getBytes(StandardCharsets.UTF_8));
        JsonObject q = observation(p, kind, id, 1, server, occurredAt);
        q.addProperty("source", source.toString());
        enqueue(q);
    }

    void fauna(Player p, String species, String action, LivingEntity animal) {
        JsonObject q = observation(p, "fauna", UUID.randomUUID(), 1, server, System.currentTimeMillis());
        q.addProperty("species", species); q.addProperty("activity", action); q.addProperty("source", animal.getUniqueId().toString());
        enqueue(q);
    }

    /**
     * The source is the observation's reference and becomes its id. Returns false, leaving the
     * caller's markers in place, when the quantity is outside 1 to 64 or the observation cannot be
     * queued now.
     */
    boolean husbandry(Player p, String kind, UUID source, int quantity) {
        if (kind == null || source == null || quantity < 1 || quantity > 64) return false;
        return offer(observation(p, kind, source, quantity, server, System.currentTimeMillis()));
    }

    void husbandryAt(Player p, String kind, UUID receiptId, int quantity, long occurredAt) { enqueue(observation(p, kind, receiptId, quantity, server, occurredAt)); }

    void introduce(Player p) { enqueue(observation(p, "citizen_introduction", UUID.randomUUID(), 1, server, System.currentTimeMillis())); }

    void supply(Player p, String kind, UUID id, long occurredAt) { enqueue(observation(p, kind, id, 1, server, occurredAt)); }

    // Cargo and starter receipts name the server where they were made, which may be another one.
    void cargo(Player p, String kind, UUID id, String originServer, long occurredAt) { enqueue(observation(p, kind, id, 1, originServer, occurredAt)); }

    void starter(Player p, String kind, UUID id, String originServer, long occurredAt) { enqueue(observation(p, kind, id, 1, originServer, occurredAt)); }

    void flight(Player p, String metric, int quantity, UUID id, String route) { flightAt(p, metric, quantity, id, route, System.currentTimeMillis()); }

    void flightAt(Player p, String metric, int quantity, UUID receiptId, String route, long occurredAt) {
        JsonObject q = observation(p, metric, receiptId, quantity, server, occurredAt);
        if (route != null) q.addProperty("route", route);
        enqueue(q);
    }

    void smugglerIntroduction(Player p) { enqueue(observation(p, "smuggler_introduction", UUID.randomUUID(), 1, server, System.currentTimeMillis())); }

    /** Stops the sender. Observations still queued are dropped; receipts are replayed on join. */
    void close() {
        closed = true;
        sender.interrupt();
    }

    private JsonObject observation(Player p, String kind, UUID id, int quantity, String origin, long occurredAt) {
        JsonObject q = new JsonObject();
        q.addProperty("action", "observe"); q.addProperty("uuid", p.getUniqueId().toString()); q.addProperty("server", origin);
        q.addProperty("kind", kind); q.addProperty("id", id.toString()); q.addProperty("quantity", quantity); q.addProperty("occurredAt", occurredAt);
        return q;
    }

    private boolean offer(JsonObject q) { return !closed && outbox.offer(q); }

    private void enqueue(JsonObject q) { if (!offer(q)) throw new IllegalStateException("Quest observations are unavailable; retry later"); }

    private void send() {
        try {
            while (!closed) {
                JsonObject next = outbox.take();
                for (int attempt = 1; !closed; attempt++) {
                    try { api.quests(next); break; }
                    catch (Exception failure) {
                        if (closed) return;
                        if (attempt == TRIES) { plugin.getLogger().warning("Quest observation dropped after " + TRIES + " tries: " + next.get("kind").getAsString() + " " + next.get("id").getAsString()); break; }
                        Thread.sleep(5_000L << attempt);
                    }
                }
            }
        } catch (InterruptedException stopped) { /* closed */ }
    }
}
