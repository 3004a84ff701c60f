/*
 * Covers player transport: organisation arrivals and travel, Guild passages, lobby boarding and
 * returns. Each test is driven by reply files and checked through the player's chat, position and
 * proxy plugin messages. arrival builds an arrive reply for a home block in the arrakis world,
 * with a fresh requestId and the shared LATER expiry. Travel to this server moves the player,
 * while travel to another server sends a BungeeCord Connect message. The lobby test also reads the
 * permit table in a local MariaDB database.
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Issue 12: organisation and Guild transport, read in the chat, the player's position and the proxy messages. */
class TransportTest extends WebsiteRun {
    /**
     * The expiry placed in every ticket. The lobby test expects this exact value to be stored as
     * the permit's expires_at.
     */
    private static final long LATER = 4_102_444_800_000L;

    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    /**
     * The home block at (x, y, -7) in the arrakis world, identified by the world's UID rather than
     * its name.
     */
    private String arrival(int x, int y) {
        return "{\"destination\":{\"server\":\"arrakis\",\"homeBlock\":{\"worldUuid\":\"" + Bukkit.getWorld("arrakis").getUID() + "\",\"position\":{\"x\":" + x + ",\"y\":" + y + ",\"z\":-7}}},"
                + "\"requestId\":\"" + UUID.randomUUID() + "\",\"expiresAt\":" + LATER + ",\"action\":\"home\"}";
    }

    @Test void aPendingArrivalIsRetriedThenLandsOnTheHomeBlockAndIsReported() throws Exception {
        start("arrakis", "");
        // delivered is answered from the start, but arrive is not. The request sent on join
        // therefore gets no arrive reply, and the arrival has to be requested again once the reply
        // exists.
        answer("organisation.delivered.json", "{}");
        Player alice = server.join("Alice");
        // Waits for the organisation request sent on join before the arrive reply is written.
        await("organisation", 1);
        String ticket = arrival(10, 64);
        answer("organisation.arrive.json", ticket);
        assertTrue(server.await(() -> alice.messages().contains("J.A.R.V.I.S. · organisation arrival confirmed."), 200));
        // Block (10, 64, -7) lands at its centre: x becomes 10 + 0.5 = 10.5, z becomes -7 + 0.5 =
        // -6.5, and y stays 64.
        assertEquals(new Location(Bukkit.getWorld("arrakis"), 10.5, 64, -6.5), alice.getLocation());
        List<JsonObject> sent = await("organisation", 3);
        // Two arrive requests (the first got no reply, the second is the retry), then one
        // delivered report that carries the ticket's requestId.
        assertEquals(List.of("arrive", "arrive", "delivered"), sent.stream().map(q -> q.get("action").getAsString()).toList());
        assertEquals(json(ticket).get("requestId"), sent.get(2).get("requestId"));
    }

    @Test void organisationActionLandsHereConnectsElsewhereAndRefusesAnUnsafeSpot() throws Exception {
        start("arrakis", "");
        Player alice = server.join("Alice");
        answer("organisation.travel.json", "{\"destination\":{\"server\":\"${to}\"},\"expiresAt\":" + LATER + "}");
        answer("organisation.arrive.json", arrival(30, 64));
        jarvis.organisationAction(alice, json("{\"action\":\"travel\",\"to\":\"arrakis\"}"));
        assertTrue(server.await(() -> alice.getLocation().getBlockX() == 30, 200));
        jarvis.organisationAction(alice, json("{\"action\":\"travel\",\"to\":\"giedi-prime\"}"));
        // giedi-prime from the body becomes the server name giedi_prime in the connect message.
        assertTrue(server.await(() -> alice.pluginMessages().contains("BungeeCord Connect giedi_prime"), 100));
        // An arrival at (40, 63, -7) is refused as unsafe, and the earlier position at x 30 is
        // kept.
        answer("organisation.arrive.json", arrival(40, 63));
        jarvis.organisationAction(alice, json("{\"action\":\"travel\",\"to\":\"arrakis\"}"));
        assertTrue(server.await(() -> alice.messages().contains("The destination is unsafe. Your location was preserved."), 100));
        assertEquals(30, alice.getLocation().getBlockX());
        // A destination that cannot be dispatched still ends the action, as a failure.
        CompletableFuture<JsonObject> unknown = jarvis.organisationAction(alice, json("{\"action\":\"travel\",\"to\":\"ix\"}"));
        assertTrue(server.await(unknown::isDone, 100));
        assertTrue(unknown.isCompletedExceptionally());
    }

    /**
     * Counts the arrive requests sent to the Guild call so far.
     */
    private long arrivals() { return requests("guild").stream().filter(q -> q.get("action").getAsString().equals("arrive")).count(); }

    @Test void aConfirmedGuildPassageIsGreetedOnce() throws Exception {
        start("caladan", "");
        answer("guild.arrive.json", "{\"passage\":{\"requestId\":\"" + UUID.randomUUID() + "\",\"smuggler\":true}}");
        Player alice = server.join("Alice");
        // Joining triggers a Guild arrival request, and the greeting is the first message.
        assertTrue(server.await(() -> !alice.messages().isEmpty(), 200));
        // The timer asks again for everyone online; the same passage is not greeted twice.
        long asked = arrivals();
        // 1200 ticks pass so that the timed check runs again for the online player.
        server.runTicks(1200);
        assertTrue(server.await(() -> arrivals() > asked, 200));
        // The condition never holds, so this call only waits out its bound, which gives a
        // duplicate greeting time to arrive.
        server.await(() -> false, 10);
        // Exactly one greeting appears, even though both arrive answers carry the same passage
        // requestId.
        assertEquals(List.of("J.A.R.V.I.S. · Smuggler arrival confirmed. Fare paid from your central bank account."), alice.messages());
    }

    @Test void aLobbyTicketRecordsTheArrakisPermitThenConnects() throws Exception {
        start("lobby", "", "JarvisTranslator", "DuneCore");
        // Creates guild_lobby, while the player joins in the default world.
        server.console("world guild_lobby");
        Player alice = server.join("Alice");
        answer("guild.board.json", "{\"destination\":\"${destination}\",\"state\":\"pending\",\"expiresAt\":" + LATER + "}");
        JsonObject ticket = jarvis.requestGuild(alice.getUniqueId(), json("{\"action\":\"board\",\"destination\":\"arrakis\"}"));
        // The board request is recorded with sourceWorld lobby.
        assertEquals("lobby", requests("guild").getFirst().get("sourceWorld").getAsString());
        // Dispatching while the player is outside guild_lobby fails with IOException.
        assertThrows(IOException.class, () -> jarvis.dispatchGuild(alice, ticket));
        alice.teleport(new Location(Bukkit.getWorld("guild_lobby"), 0.5, 64, 0.5));
        // Connects to the dune database on port 3306 of the local host, so this test needs that
        // database running.
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dune", "dune", "dune")) {
            // Removes any earlier permit, so the row read below can only come from this dispatch.
            db.createStatement().executeUpdate("DELETE FROM dunecore_arrakis_permits WHERE player='" + alice.getUniqueId() + "'");
            jarvis.dispatchGuild(alice, ticket);
            ResultSet permit = db.createStatement().executeQuery("SELECT expires_at FROM dunecore_arrakis_permits WHERE player='" + alice.getUniqueId() + "'");
            assertTrue(permit.next());
            // The stored expiry is the ticket's expiresAt value.
            assertEquals(LATER, permit.getLong(1));
        }
        // There is only one connect message, so the failed dispatch sent none.
        assertEquals(List.of("BungeeCord Connect arrakis"), alice.pluginMessages());
    }

    @Test void returnsGoToTheLobbyOnlyWhenAllowedAndSmugglersNeedEsmarTuek() throws Exception {
        start("kaitain", "");
        Player alice = server.join("Alice");
        // A travel check that answers ok false shows the website's message and sends no connect
        // message.
        answer("guild.travel_check.json", "{\"ok\":false,\"message\":\"Your Guild fare is unpaid.\"}");
        jarvis.returnGuild(alice);
        assertTrue(server.await(() -> alice.messages().contains("Your Guild fare is unpaid."), 100));
        assertTrue(alice.pluginMessages().isEmpty());
        answer("guild.travel_check.json", "{\"ok\":true,\"expiresAt\":" + LATER + "}");
        jarvis.returnGuild(alice);
        assertTrue(server.await(() -> alice.pluginMessages().size() == 1, 100));
        // With no esmar_tuek quest character present, the smuggler return is refused at once.
        assertThrows(IllegalArgumentException.class, () -> jarvis.returnSmuggler(alice));
        // Spawns a villager tagged as esmar_tuek at (2, 64, 0) in world, after which the same call
        // succeeds.
        server.console("spawn villager world 2 64 0 welvelio:quest_character=esmar_tuek");
        answer("guild.smuggler_return.json", "{\"ok\":true,\"expiresAt\":" + LATER + "}");
        jarvis.returnSmuggler(alice);
        assertTrue(server.await(() -> alice.pluginMessages().size() == 2, 100));
        assertEquals(List.of("BungeeCord Connect lobby", "BungeeCord Connect lobby"), alice.pluginMessages());
        // Only the allowed smuggler return reached the website; the refused attempt sent nothing.
        assertEquals(1, requests("guild").stream().filter(q -> q.get("action").getAsString().equals("smuggler_return")).count());
    }
}
