/*
 * Polls a shared API for kit gifts queued for online players, checks each HMAC-signed envelope,
 * caches it in the plugin's grants folder and hands it to execute for delivery. Every shown call
 * of refresh comes from a scheduled task or event handler on the server thread. The asynchronous
 * part touches checking and pending only through runTask, so all three collections stay on that
 * thread. Delivery re-reads and re-verifies the cached file instead of using the API response
 * directly.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

final class NativeKitGrant implements Listener {
    private final Plugin plugin;
    private final ExchangeInventory inventory;
    private final ItemDesignPreview builder;
    private final String server;
    private final SharedGameApi api;
    /**
     * checking holds players with a request in flight so polls never overlap; pending holds
     * players whose last poll returned grants or failed, so that closing an inventory tries again.
     */
    private final Set<UUID> checking = new HashSet<>(), pending = new HashSet<>();
    /**
     * Wall-clock millis of each player's last accepted poll, cleared on quit.
     */
    private final Map<UUID, Long> lastCheck = new HashMap<>();

    NativeKitGrant(Plugin plugin, ExchangeInventory inventory, ItemDesignPreview builder, String server, SharedGameApi api) {
        this.plugin = plugin; this.inventory = inventory; this.builder = builder; this.server = server; this.api = api;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // First sweep after 100 ticks, then every 600 ticks (about 5 and 30 seconds at 20 ticks
        // per second); the per-player throttle in refresh still applies.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> Bukkit.getOnlinePlayers().forEach(this::refresh), 100L, 600L);
    }

    // Polls the register for queued kit gifts, at most once every five seconds per player.
    void refresh(Player player) {
        UUID playerId = player.getUniqueId(); long now = System.currentTimeMillis();
        // The throttle is checked before checking.add, so a throttled call never marks the player
        // busy. With the last poll at 10,000 ms, a call at 13,000 gives 3,000 < 5,000 and returns;
        // at 16,000 a still-running poll makes add return false and lastCheck stays unchanged.
        if (now - lastCheck.getOrDefault(playerId, 0L) < 5_000L || !checking.add(playerId)) return;
        lastCheck.put(playerId, now);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                JsonObject request = new JsonObject(); request.addProperty("uuid", playerId.toString()); request.addProperty("serverKey", server); request.addProperty("itemGifts", true);
                JsonObject response = api.kitGrants(request);
                // A missing field also throws here, and every exception lands in the outer catch,
                // which keeps the player pending.
                if (!response.get("ok").getAsBoolean() || response.get("schema").getAsInt() != 1 || !playerId.toString().equals(response.get("playerUuid").getAsString()) || response.getAsJsonArray("grants").size() > 16) throw new IllegalArgumentException("Invalid kit gift response");
                if (!plugin.isEnabled()) return;
                // Returns to the server thread before clearing checking and touching files,
                // because execute throws on any other thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    checking.remove(playerId);
                    if (Bukkit.getPlayer(playerId) == null || !Bukkit.getPlayer(playerId).isOnline()) return;
                    // An empty grants list clears pending; any grant keeps the player pending
                    // until a later poll comes back empty.
                    if (response.getAsJsonArray("grants").isEmpty()) pending.remove(playerId); else pending.add(playerId);
                    Path folder = plugin.getDataFolder().toPath().resolve("grants");
                    try {
                        // A symlinked grants folder is refused before any directory is created or
                        // file written.
                        if (Files.isSymbolicLink(folder)) throw new IllegalArgumentException("Invalid grant cache"); Files.createDirectories(folder);
                        // The signing secret comes from a YAML file in a sibling plugin folder.
                        YamlConfiguration settings = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder().getParentFile(), "DuneEss/website-bridge.yml"));
                        for (JsonElement envelope : response.getAsJsonArray("grants")) {
                            // The payload is decoded here only to read requestId, which names the
                            // cache file and is passed to verified so the signature is bound to
                            // that id.
                            JsonObject outer = envelope.getAsJsonObject(); String payload = new String(Base64.getDecoder().decode(outer.get("payload").getAsString()), StandardCharsets.UTF_8); JsonObject parsed = JsonParser.parseString(payload).getAsJsonObject(); UUID id = UUID.fromString(parsed.get("requestId").getAsString());
                            // Only envelopes with exactly one recipient equal to the polled player
                            // pass; a two-recipient grant is rejected on this path. Any exception
                            // ends the loop, so grants already executed stay delivered and later
                            // ones are not cached in this pass.
                            JsonObject verified = verified(outer, settings.getString("secret", ""), server, id, System.currentTimeMillis()); if (verified.getAsJsonArray("recipients").size() != 1 || !playerId.toString().equals(verified.getAsJsonArray("recipients").get(0).getAsJsonObject().get("uuid").getAsString())) throw new IllegalArgumentException("Gift belongs to another player");
                            // Cache the signed envelope atomically before delivering it.
                            Path target = folder.resolve(id + ".json"), tmp = folder.resolve(id + ".new"); if (Files.isSymbolicLink(target) || Files.isSymbolicLink(tmp)) throw new IllegalArgumentException("Invalid cache entry"); Files.writeString(tmp, outer.toString()); Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); execute(id);
                        }
                    } catch (Exception cacheFailure) { plugin.getLogger().warning("Kit gifts remain queued: " + cacheFailure.getClass().getSimpleName()); }
                });
            } catch (Exception failure) {
                // A failed or rejected poll frees checking and marks the player pending so the
                // next inventory close polls again.
                if (!plugin.isEnabled()) return; Bukkit.getScheduler().runTask(plugin, () -> { checking.remove(playerId); pending.add(playerId); }); plugin.getLogger().warning("Kit gift register unavailable; gifts retained");
            }
        });
    }

    /**
     * Polls 20 ticks after join, and only if the player is still online then.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void joined(PlayerJoinEvent event) { Bukkit.getScheduler().runTaskLater(plugin, () -> { if (event.getPlayer().isOnline()) { refresh(event.getPlayer()); if (plugin instanceof JarvisTranslator translator) translator.recoverPaidFlight(event.getPlayer()); } }, 20L); }
    /**
     * Only pending players re-poll on inventory close, one tick later; the five-second throttle in
     * refresh still limits the rate.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void closed(InventoryCloseEvent event) { if (event.getPlayer() instanceof Player player && pending.contains(player.getUniqueId())) Bukkit.getScheduler().runTask(plugin, () -> { if (player.isOnline()) refresh(player); }); }
    /**
     * checking is left alone because the in-flight task removes that entry itself.
     */
    @EventHandler public void left(PlayerQuitEvent event) { UUID id = event.getPlayer().getUniqueId(); pending.remove(id); lastCheck.remove(id); }

    // Delivers a cached grant to its online recipients and records the outcome for each one.
    String execute(UUID request) throws Exception {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Deliver on the server thread");
        Path folder = plugin.getDataFolder().toPath().resolve("grants"), file = folder.resolve(request + ".json");
        // Files.size also throws when the cache file is missing, so an unknown request id fails
        // here; files over 400,000 bytes are refused before parsing.
        if (Files.isSymbolicLink(folder) || Files.isSymbolicLink(file) || Files.size(file) > 400_000) throw new IllegalArgumentException("Invalid delivery file");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder().getParentFile(), "DuneEss/website-bridge.yml"));
        // Verification repeats with the current time, so a cached envelope that has expired since
        // it was cached is refused.
        JsonObject data = verified(JsonParser.parseString(Files.readString(file)).getAsJsonObject(), config.getString("secret", ""), server, request, System.currentTimeMillis());
        JsonArray results = new JsonArray(); boolean designGift = "items.design-gift".equals(data.get("action").getAsString());
        for (JsonElement recipientElement : data.getAsJsonArray("recipients")) {
            JsonObject recipient = recipientElement.getAsJsonObject(); UUID id = UUID.fromString(recipient.get("uuid").getAsString()); JsonObject result = new JsonObject(); result.addProperty("uuid", id.toString()); Player player = Bukkit.getPlayer(id);
            // Offline recipients get no items and are only reported as queued-offline.
            if (player == null || !player.isOnline()) { result.addProperty("state", "queued-offline"); results.add(result); continue; }
            try {
                ArrayList<ItemStack> items = new ArrayList<>();
                for (JsonElement itemElement : data.getAsJsonArray("items")) {
                    // A bad quantity or failed item build aborts this recipient's whole list, so
                    // grantKit is never called with a partial one; the catch reports it as
                    // retained.
                    JsonObject definition = itemElement.getAsJsonObject(); int quantity = definition.get("quantity").getAsInt(); if (quantity < 1 || quantity > 64) throw new IllegalArgumentException("Invalid quantity"); ItemStack created = designGift ? builder.issueFromHQ(definition) : builder.issue(definition, true); created.setAmount(quantity); items.add(created);
                }
                // The idempotency hash joins the grant fingerprint and recipient uuid with a
                // newline, so two recipients of one grant get different keys. A return of 0 is
                // reported as already-delivered and sends no message; the message suffix follows
                // the action.
                int granted = inventory.grantKit(player, UUID.fromString(recipient.get("receiptId").getAsString()), ExchangeInventory.hash(data.get("grantFingerprint").getAsString() + "\n" + id), items, "items.kitset-purchase".equals(data.get("action").getAsString())); if (plugin instanceof JarvisTranslator translator) translator.recoverPaidFlight(player); result.addProperty("state", granted == 0 ? "already-delivered" : "delivered"); result.addProperty("items", granted); if (granted > 0) player.sendMessage("J.A.R.V.I.S. delivered " + data.get("kitName").getAsString() + (designGift ? " · gift from headquarters." : "items.kitset-purchase".equals(data.get("action").getAsString()) ? " · purchased stillsuit kit." : " · complimentary stillsuit kit."));
            } catch (Exception failure) { result.addProperty("state", "retained"); result.addProperty("reason", failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()); }
            results.add(result);
        }
        // Per-recipient outcomes overwrite any earlier result file for this request, and the same
        // JSON text is returned.
        Files.writeString(folder.resolve(request + ".result.json"), results.toString());
        return results.toString();
    }

    // Checks the HMAC-SHA256 signature of a grant envelope and the scope of its signed payload.
    static JsonObject verified(JsonObject envelope, String secret, String server, UUID id, long now) throws Exception {
        // Exactly three top-level members and schema 1 are required, and the secret must be at
        // least 32 characters.
        if (envelope.size() != 3 || envelope.get("schema").getAsInt() != 1 || secret.length() < 32) throw new IllegalArgumentException("Invalid signed delivery");
        String payload = envelope.get("payload").getAsString(), signature = envelope.get("signature").getAsString();
        // 64 lowercase hex characters is the 32-byte length of an HMAC-SHA256 digest; uppercase
        // hex is rejected.
        if (payload.length() > 350_000 || !signature.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid delivery signature");
        Mac hmac = Mac.getInstance("HmacSHA256"); hmac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The MAC covers the Base64 payload text as sent, not the decoded JSON;
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (!MessageDigest.isEqual(hmac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), HexFormat.of().parseHex(signature))) throw new IllegalArgumentException("Delivery signature rejected");
        JsonObject data = JsonParser.parseString(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8)).getAsJsonObject(); long issued = data.get("issuedAt").getAsLong(), expires = data.get("expiresAt").getAsLong();
        // With issuedAt 1,000,000 and expiresAt 1,900,000 the 900,000 ms span is the 15-minute
        // maximum, and now must satisfy 1,000,000 ≤ now < 1,900,000. One or two recipients and 1
        // to 36 items are required.
        if (!Set.of("items.kitset-grant", "items.kitset-purchase", "items.design-gift").contains(data.get("action").getAsString()) || !server.equals(data.get("serverKey").getAsString()) || !id.toString().equals(data.get("requestId").getAsString()) || issued > now || now >= expires || expires - issued > 15L * 60_000L || expires <= issued || data.getAsJsonArray("recipients").size() < 1 || data.getAsJsonArray("recipients").size() > 2 || data.getAsJsonArray("items").size() < 1 || data.getAsJsonArray("items").size() > 36) throw new IllegalArgumentException("Delivery scope expired or changed");
        // Duplicate recipient uuids are refused; receiptId is parsed only so a malformed value
        // throws here rather than during delivery.
        HashSet<UUID> seen = new HashSet<>(); for (JsonElement recipientElement : data.getAsJsonArray("recipients")) { JsonObject recipient = recipientElement.getAsJsonObject(); if (!seen.add(UUID.fromString(recipient.get("uuid").getAsString()))) throw new IllegalArgumentException("Duplicate recipient"); UUID.fromString(recipient.get("receiptId").getAsString()); }
        return data;
    }
}
