/*
 * Exercises the website calls behind the player commands and the public request methods. Reply
 * bodies are written per call through answer, and the bodies that were sent are read back through
 * requests and await. Replies may hold placeholders such as ${target}, ${uuid} or ${server}, which
 * come back filled in from the request body, so each reply shows which fields the plugin actually
 * sent. A call with no reply file fails, and the tests use this to reach the retry and error
 * texts.
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Issue 3: the website calls behind the commands and the request methods, against the website stand-in. */
class SharedGameApiTest extends WebsiteRun {
    /**
     * Parses text that must be a single JSON object; getAsJsonObject throws for anything else.
     */
    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    @Test void clanCommandsShowTheWebsiteMessageAndTellTheInvitee() throws Exception {
        start("arrakis", "");
        Player alice = server.join("Alice"), bob = server.join("Bob");
        // The reply names the second player as invitee, so the plugin must pass invitationMessage
        // on to that player. ${target} is filled in from the body that was sent.
        answer("clan-command.invite.json", "{\"message\":\"Invitation sent to ${target}.\",\"inviteeUuid\":\"" + bob.getUniqueId() + "\",\"invitationMessage\":\"Alice invites you to [SIETCH].\"}");
        server.console("Alice: /invite Bob");
        // A bare /invite gets only the usage line. The first recorded clan-command request
        // therefore carries the target from the first command.
        server.console("Alice: /invite");
        assertTrue(server.await(() -> bob.messages().contains("Alice invites you to [SIETCH]."), 100));
        assertTrue(alice.messages().contains("Invitation sent to Bob."));
        assertTrue(alice.messages().contains("Usage: /invite <player>"));
        assertEquals("Bob", await("clan-command", 1).get(0).get("target").getAsString());
        // No answer file for leave: the website answers 404.
        server.console("Alice: /leave");
        assertTrue(server.await(() -> alice.messages().contains("The clan register could not confirm the command. Please check your clan before retrying."), 100));
    }

    @Test void aSecondClanCommandIsRefusedWhileOneIsInFlight() throws Exception {
        // A loopback socket that is bound with backlog 1 but never accepts leaves the request
        // hanging, so the first /leave stays in flight. The try block closes the socket at the
        // end.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // url is set before start, so the plugin sends its requests to this socket.
            url = "http://127.0.0.1:" + silent.getLocalPort();
            start("arrakis", "");
            Player alice = server.join("Alice");
            server.console("Alice: /leave");
            server.runTicks(2);
            server.console("Alice: /leave");
            assertTrue(alice.messages().contains("A clan command is already in progress."));
        }
    }

    @Test void aFailedPaymentIsOnlyRetriedWithTheSameRequestId() throws Exception {
        start("arrakis", "");
        Player alice = server.join("Alice");
        // No bank-transfer reply exists yet, so this first payment ends unconfirmed and stays
        // pending.
        server.console("Alice: /pay Bob 7 water debt");
        assertTrue(server.await(() -> alice.messages().stream().anyMatch(m -> m.startsWith("Payment unconfirmed. Repeat the same command")), 100));
        // A different amount is refused while the first payment is pending, and it sends nothing:
        // the final count is two requests.
        server.console("Alice: /pay Bob 8 water debt");
        assertTrue(alice.messages().contains("Wait for the current payment or repeat its exact command to check it."));
        answer("bank-transfer.json", "{\"message\":\"Paid ${amount} to ${target} for ${reference}.\"}");
        // The same amount and reference, typed with the name in lower case, counts as the repeat.
        // The reply's ${target} still reads Bob, as it did in the first attempt.
        server.console("Alice: /pay bob 7 water debt");
        assertTrue(server.await(() -> alice.messages().contains("Paid 7 to Bob for water debt."), 100));
        var sent = requests("bank-transfer");
        assertEquals(2, sent.size());
        // The retry reuses the first attempt's requestId, so both sends stand for one payment.
        assertEquals(sent.get(0).get("requestId"), sent.get(1).get("requestId"));
    }

    @Test void redeemShowsTheMessageTheUsageOrTheRetryText() throws Exception {
        start("arrakis", "");
        Player alice = server.join("Alice");
        // ITM- followed by 32 hex digits, which is the form the usage line asks for.
        String key = "ITM-" + "0123456789abcdef".repeat(2);
        server.console("Alice: /redeem " + key);
        // There is no reply file yet, so the first attempt gets the retry text.
        assertTrue(server.await(() -> alice.messages().contains("The gift register is unavailable. Retry the same key."), 100));
        answer("redeem-item.json", "{\"ok\":true,\"message\":\"Redeemed ${key}.\"}");
        answer("kit-grants.json", "{\"ok\":true,\"schema\":1,\"playerUuid\":\"${uuid}\",\"grants\":[]}");
        server.console("Alice: /redeem " + key);
        assertTrue(server.await(() -> alice.messages().contains("Redeemed " + key + "."), 100));
        // A successful redeem is followed by one kit-grants request.
        assertEquals(1, await("kit-grants", 1).size());
        // A key with too few digits gets the usage line and sends no request, so the redeem-item
        // count stays at the two earlier attempts.
        server.console("Alice: /redeem ITM-1234");
        assertEquals("/redeem ITM-<32 hex digits>", alice.messages().getLast());
        assertEquals(2, requests("redeem-item").size());
    }

    @Test void consoleStatusAnswersTheStatusLine() throws Exception {
        start("arrakis", "");
        List<String> said = new ArrayList<>();
        // An anonymous console sender that records what it is told and reports full permission, so
        // the status command's output can be compared exactly.
        Bukkit.dispatchCommand(new ConsoleCommandSender() {
            @Override public void sendMessage(String message) { said.add(message); }
            @Override public String getName() { return "CONSOLE"; }
            @Override public boolean hasPermission(String node) { return true; }
            @Override public boolean isOp() { return true; }
        }, "jarvistranslator");
        assertEquals(List.of("J.A.R.V.I.S. shared website API; native execution leaves player permissions unchanged."), said);
    }

    @Test void requestsCarryServerOwnedIdentity() throws Exception {
        start("arrakis", "");
        Player alice = server.join("Alice");
        UUID id = alice.getUniqueId();
        // Each of these replies echoes the three identity placeholders, so the returned values
        // show what the plugin put into the body.
        for (String call : new String[] {"war-muster", "decisions", "spice", "guild", "home", "quests", "item-preview", "house"})
            answer(call + ".json", "{\"uuid\":\"${uuid}\",\"server\":\"${server}\",\"sourceWorld\":\"${sourceWorld}\"}");
        answer("exchange.json", "{\"schema\":1,\"playerUuid\":\"${uuid}\"}");
        answer("world-online.json", "{\"online\":true}");
        answer("organisation.list.json", "{\"organisations\":[]}");
        // ${location} is inserted without quotes, so the reply's location is the JSON object the
        // plugin sent.
        answer("organisation.set-home.json", "{\"location\":${location}}");
        assertEquals("arrakis", jarvis.requestWarMuster(id, json("{\"action\":\"muster\"}")).get("server").getAsString());
        // The caller's forged uuid is replaced by the player's own id instead of being refused.
        assertEquals(id.toString(), jarvis.requestPoliticalDecisions(id, json("{\"uuid\":\"forged\"}")).get("uuid").getAsString());
        assertEquals("arrakis", jarvis.requestSpice(id, json("{\"action\":\"prepare_spice\"}")).get("server").getAsString());
        assertEquals(id.toString(), jarvis.requestExchange(id, json("{\"action\":\"browse\"}")).get("playerUuid").getAsString());
        // The Guild quote carries sourceWorld, while the status action leaves the placeholder
        // unfilled. Quests work the same way: cargo_partner carries server, and journal does not.
        assertEquals("arrakis", jarvis.requestGuild(id, json("{\"action\":\"quote\"}")).get("sourceWorld").getAsString());
        assertEquals("${sourceWorld}", jarvis.requestGuild(id, json("{\"action\":\"status\"}")).get("sourceWorld").getAsString());
        assertEquals(id.toString(), json(jarvis.requestHome(id, "{\"action\":\"list\"}")).get("uuid").getAsString());
        assertEquals("arrakis", jarvis.requestQuests(id, json("{\"action\":\"cargo_partner\"}")).get("server").getAsString());
        assertEquals("${server}", jarvis.requestQuests(id, json("{\"action\":\"journal\"}")).get("server").getAsString());
        // 999999 is accepted. The next test shows that 0 and 1000000 are refused.
        assertEquals(id.toString(), jarvis.requestItemPreview(id, UUID.randomUUID(), 999999).get("uuid").getAsString());
        assertEquals(id.toString(), jarvis.requestHouse(id, "atreides", 2, UUID.randomUUID()).get("uuid").getAsString());
        assertTrue(jarvis.worldOnline("caladan"));
        assertTrue(jarvis.requestOrganisations(id).has("organisations"));
        // organisationAction returns a future that completes later, so the test waits for it
        // before reading the location.
        CompletableFuture<JsonObject> home = jarvis.organisationAction(alice, json("{\"action\":\"set-home\"}"));
        assertTrue(server.await(home::isDone, 100));
        assertEquals("arrakis", home.get().getAsJsonObject("location").get("server").getAsString());
        assertTrue(home.get().getAsJsonObject("location").getAsJsonObject("position").get("x").getAsJsonPrimitive().isNumber());
    }

    @Test void requestsWithCallerIdentityOrBadReplyAreRefused() throws Exception {
        start("arrakis", "");
        UUID id = server.join("Alice").getUniqueId();
        // Each of these bodies tries to set an identity field that the server owns (server, uuid
        // or sourceWorld), and each is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> jarvis.requestWarMuster(id, json("{\"server\":\"lobby\"}")));
        assertThrows(IllegalArgumentException.class, () -> jarvis.requestSpice(id, json("{\"uuid\":\"" + id + "\"}")));
        assertThrows(IllegalArgumentException.class, () -> jarvis.requestGuild(id, json("{\"sourceWorld\":\"caladan\"}")));
        // A body of 1031 characters is refused with IllegalStateException rather than
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> jarvis.requestHome(id, "{\"note\":\"" + "x".repeat(1020) + "\"}"));
        assertThrows(IllegalArgumentException.class, () -> jarvis.requestItemPreview(id, UUID.randomUUID(), 0));
        assertThrows(IllegalArgumentException.class, () -> jarvis.requestItemPreview(id, UUID.randomUUID(), 1000000));
        // No request log exists yet, so none of the refused calls above was recorded by the
        // website.
        assertTrue(Files.notExists(site.resolve("requests.log")));
        answer("exchange.json", "{\"rejectedStatus\":409,\"message\":\"Listing sold\"}");
        // A reply that carries rejectedStatus is handed back to the caller rather than thrown.
        assertEquals(409, jarvis.requestExchange(id, json("{\"action\":\"buy\"}")).get("rejectedStatus").getAsInt());
        answer("exchange.json", "{\"schema\":1,\"playerUuid\":\"" + UUID.randomUUID() + "\"}");
        // A reply whose playerUuid belongs to a different player is refused.
        assertThrows(IllegalStateException.class, () -> jarvis.requestExchange(id, json("{\"action\":\"buy\"}")));
        Files.delete(site.resolve("exchange.json"));
        // Without the reply file, the call fails with IOException.
        assertThrows(java.io.IOException.class, () -> jarvis.requestExchange(id, json("{\"action\":\"buy\"}")));
    }
}
