/*
 * Moves players between servers and lands them on their organisation's home block once they
 * arrive. `dispatch` handles a ticket: if the ticket is for this server it starts arrival at once;
 * otherwise it asks the proxy over the "BungeeCord" channel to connect the player elsewhere.
 * `arrival` runs on join too. It asks `api` for a ticket off the main thread, then back on the
 * main thread it checks the ticket, loads the target chunk, tests the landing spot, teleports the
 * player and sends a "delivered" acknowledgement. The `busy` set keeps each player to one arrival
 * at a time. The `delivered` set stops a request id from being landed twice.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

final class OrganisationTransport implements Listener {
    private final JavaPlugin plugin;
    private final SharedGameApi api;
    private final String server;
    /**
     * UUIDs of players with an arrival in progress; every exit path of arrival removes the entry,
     * so a later attempt can start.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Request ids that have already produced a successful teleport; they are checked before
     * landing so a re-served ticket is ignored.
     */
    private final Set<UUID> delivered = new HashSet<>();

    OrganisationTransport(final JavaPlugin plugin, final SharedGameApi api, final String server) {
        this.plugin = plugin;
        this.api = api;
        this.server = server;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");
    }

    @EventHandler
    public void join(final PlayerJoinEvent e) {
        // The 40-tick delay (about two seconds at 20 ticks per second) lets the join finish before
        // the ticket lookup starts as attempt 0.
        Bukkit.getScheduler().runTaskLater(plugin, () -> arrival(e.getPlayer(), 0), 40L);
    }

    /**
     * Base payload shared by the "arrive" lookup and the "delivered" acknowledgement.
     */
    private JsonObject request(final Player p, final String action) {
        final JsonObject q = new JsonObject();
        q.addProperty("action", action);
        q.addProperty("uuid", p.getUniqueId().toString());
        q.addProperty("server", server);
        return q;
    }

    void dispatch(final Player p, final JsonObject ticket) {
        // `expiresAt` is epoch milliseconds; an offline player or an expired ticket makes the call
        // return without doing anything.
        if (!p.isOnline() || ticket.get("expiresAt").getAsLong() <= System.currentTimeMillis())
            return;
        final String target = ticket.getAsJsonObject("destination").get("server").getAsString();
        if (target.equals(server)) {
            arrival(p, 0);
            return;
        }
        // Names outside this set throw instead of sending a connect request, so the caller sees
        // the failure.
        if (!Set.of("caladan", "giedi-prime", "kaitain", "sigma-draconis-iv", "arrakis").contains(target))
            throw new IllegalStateException("Unknown destination server");
        try {
            final var bytes = new ByteArrayOutputStream();
            final var out = new DataOutputStream(bytes);
            // Proxy message: the "Connect" subchannel, then the server name with hyphens turned
            // into underscores, e.g. "giedi-prime" becomes "giedi_prime".
            out.writeUTF("Connect");
            out.writeUTF(target.replace('-', '_'));
            p.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
            p.sendMessage("Spacing Guild · organisation passage requested.");
        } catch (final IOException failure) {
            p.sendMessage("Transport could not be requested. No fare was charged.");
        }
    }

    private void arrival(final Player p, final int attempt) {
        // `add` returns false when an arrival is already running for this player, so a second
        // trigger is dropped.
        if (!p.isOnline() || !busy.add(p.getUniqueId()))
            return;
        final JsonObject q = request(p, "arrive");
        final UUID actor = p.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject response = null;
            // Any exception from the API leaves `response` null, which the main-thread step treats
            // as "retry".
            try {
                response = api.organisation(q);
            } catch (final Exception ignored) {
            }
            final JsonObject ticket = response;
            // Scheduling a task after the plugin is disabled would fail, so the work stops here.
            if (!plugin.isEnabled())
                return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (ticket == null) {
                    busy.remove(actor);
                    // Attempts 0, 1 and 2 give at most three lookups, spaced 60 ticks apart, and
                    // only while the player stays online.
                    if (attempt < 2 && p.isOnline())
                        Bukkit.getScheduler().runTaskLater(plugin, () -> arrival(p, attempt + 1), 60L);
                    return;
                }
                if (!ticket.has("destination") || !p.isOnline()) {
                    busy.remove(actor);
                    return;
                }
                // The request id is the key used for duplicate detection and for the
                // acknowledgement.
                final UUID receipt = UUID.fromString(ticket.get("requestId").getAsString());
                if (delivered.contains(receipt)) {
                    busy.remove(actor);
                    return;
                }
                final JsonObject home = ticket.getAsJsonObject("destination").getAsJsonObject("homeBlock");
                final World world = Bukkit.getWorld(UUID.fromString(home.get("worldUuid").getAsString()));
                if (world == null) {
                    busy.remove(actor);
                    p.sendMessage("The registered Home Block world is not loaded. Your location was preserved.");
                    return;
                }
                final var pos = home.getAsJsonObject("position");
                final int x = pos.get("x").getAsInt(), y = pos.get("y").getAsInt(), z = pos.get("z").getAsInt();
                // `floorDiv` maps negative coordinates correctly: x = -1 gives chunk -1, where
                // plain division would give 0.
                world.getChunkAtAsync(Math.floorDiv(x, 16), Math.floorDiv(z, 16))
                        .whenComplete((chunk, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
                            // Expiry is checked again because the chunk load may have taken long
                            // enough for the ticket to lapse.
                            if (error != null || !p.isOnline()
                                    || ticket.get("expiresAt").getAsLong() <= System.currentTimeMillis()) {
                                busy.remove(actor);
                                return;
                            }
                            // War transport lands on the surface above the home block column.
                            final int landingY = ticket.get("action").getAsString().equals("war-transport")
                                    ? world.getHighestBlockYAt(x, z) + 1
                                    : y;
                            // The landing needs passable blocks at the feet and head, and a solid
                            // floor that is not in the hazard set.
                            final var feet = world.getBlockAt(x, landingY, z);
                            final var floor = world.getBlockAt(x, landingY - 1, z);
                            if (!feet.isPassable() || !world.getBlockAt(x, landingY + 1, z).isPassable()
                                    || !floor.getType().isSolid() || Set.of(
                                            org.bukkit.Material.LAVA, org.bukkit.Material.FIRE,
                                            org.bukkit.Material.CACTUS, org.bukkit.Material.MAGMA_BLOCK,
                                            org.bukkit.Material.CAMPFIRE, org.bukkit.Material.SOUL_CAMPFIRE)
                                            .contains(floor.getType())) {
                                busy.remove(actor);
                                p.sendMessage("The destination is unsafe. Your location was preserved.");
                                return;
                            }
                            // The 0.5 offsets place the player at the centre of the block column.
                            final var landing = new Location(world, x + 0.5, landingY, z + 0.5);
                            // Only confirm to the player after the teleport succeeds.
                            p.teleportAsync(landing).thenAccept(ok -> Bukkit.getScheduler().runTask(plugin, () -> {
                                busy.remove(actor);
                                // On a failed teleport, `busy` is released and no receipt is
                                // recorded, so a later arrival can try again.
                                if (!ok)
                                    return;
                                // The receipt is recorded before the acknowledgement is sent, so a
                                // duplicate ticket is ignored even if the acknowledgement fails.
                                delivered.add(receipt);
                                p.sendMessage("J.A.R.V.I.S. · organisation arrival confirmed.");
                                final JsonObject ack = request(p, "delivered");
                                ack.addProperty("requestId", receipt.toString());
                                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                                    try {
                                        api.organisation(ack);
                                    } catch (final Exception pending) {
                                        plugin.getLogger()
                                                .warning("Organisation arrival receipt awaits acknowledgement: "
                                                        + receipt);
                                    }
                                });
                            }));
                        }));
            });
        });
    }
}
