/*
 * Checks the war-campaign behaviour of JarvisTranslator on a server named arrakis. Each test
 * scripts the website's answers, then reads the outcome from scoreboard teams, cancelled events,
 * player messages, YAML files in the plugin folder and the request bodies the website logged. Most
 * tests call enrol, which starts the server, writes the campaign view through view and joins the
 * four players whose fields the tests then move around. view reads the arrakis world's UID, so it
 * may only run after start, and each answer must be written before the poll or call that reads it.
 * The last test calls WarCombatPolicy.decide directly, without a server.
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Issue 10: war campaigns on arrakis, read in the chat, the scoreboard, the ledgers and the website stand-in's log. */
class WarCampaignTest extends WebsiteRun {
    /**
     * CAMPAIGN is the campaign id and HOME the province id in every view; the participate and
     * capture bodies must echo them back.
     */
    private static final String CAMPAIGN = "0f3c2a1b-9d8e-4c7f-a6b5-112233445566", HOME = "aaaaaaaa-0000-4000-8000-000000000001";
    /**
     * The scoreboard team names the tests expect for the atreides and harkonnen sides.
     */
    private static final String ATREIDES = "jw_0f3c2a1b9d8e0", HARKONNEN = "jw_0f3c2a1b9d8e1";
    private Player alice, bob, carol, dave;

    /**
     * Builds the name-based UUID Bukkit uses for offline-mode players, so the rosters in the view
     * name the same UUIDs that the joined players carry.
     */
    private static UUID id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }
    private Scoreboard board() { return Bukkit.getScoreboardManager().getMainScoreboard(); }
    /**
     * Gives null when the entry is on no team of the main scoreboard.
     */
    private String team(String entry) { var team = board().getEntryTeam(entry); return team == null ? null : team.getName(); }

    /** Alice on Atreides, Bob and Dave on Harkonnen; Carthag (Atreides) has its Home Block on arrakis at 100 64 -40. */
    private void view(long lease) throws Exception { view(lease, "Alice", "Bob"); }

    /** The view with the first named player on Atreides and the second with Dave on Harkonnen. */
    private void view(long lease, String atreides, String harkonnen) throws Exception {
        // The lease is measured from the wall clock. view(2_500) gives a leaseUntil 2.5 seconds
        // after observedAt, while endsAt is always an hour away, so only the lease decides when
        // the view runs out.
        long now = System.currentTimeMillis();
        // Fills in, in order: observedAt, the campaign id, leaseUntil, endsAt, the province id,
        // the arrakis world UID for the Home Block, the Atreides player, the two Harkonnen players
        // and the province id again for the report. Carthag's claimRevision 3 and the report
        // revision 7 come back in the capture body.
        answer("wars.read.json", """
                {"observedAt":%d,"campaigns":[{"id":"%s","leaseUntil":%d,"endsAt":%d,
                 "provinces":[{"id":"%s","server":"arrakis","name":"Carthag","ownerSideId":"atreides","claimRevision":3,
                   "homeBlock":{"worldUuid":"%s","position":{"x":100,"y":64,"z":-40}}}],
                 "teams":[{"id":"atreides","roster":[{"uuid":"%s"}]},{"id":"harkonnen","roster":[{"uuid":"%s"},{"uuid":"%s"}]}],
                 "report":{"revision":7,"teams":[{"id":"atreides","name":"House Atreides"},{"id":"harkonnen","name":"House Harkonnen"}],
                   "provinces":[{"id":"%s"}],"score":{"atreides":2}}}]}""".formatted(now, CAMPAIGN, now + lease, now + 3_600_000,
                HOME, Bukkit.getWorld("arrakis").getUID(), id(atreides), id(harkonnen), id("Dave"), HOME));
    }

    /** Starts arrakis, joins the four, and lets the next roster poll (100 ticks) project the view. */
    private void enrol(String... plugins) throws Exception {
        // An empty config; with no plugins named, start loads JarvisTranslator alone.
        start("arrakis", "", plugins);
        // 40 seconds stays within the 46-second lease limit that the validation test relies on.
        view(40_000);
        // Carol is on neither roster, so she is the bystander in every test.
        alice = server.join("Alice"); bob = server.join("Bob"); carol = server.join("Carol"); dave = server.join("Dave");
        server.runTicks(100);
        // The projection can lag the poll, so the check is retried for up to 100 ticks until Dave
        // shows up on the Harkonnen team.
        assertTrue(server.await(() -> HARKONNEN.equals(team("Dave")), 100));
    }

    /**
     * place(p, "arrakis", 10) puts every player on the same spot in the province world.
     */
    private void place(Player player, String world, double x) { player.teleport(new Location(Bukkit.getWorld(world), x, 64, 10)); }

    @Test void theRosterPollProjectsTeamsAndEveryoneGoesBackOnQuitLeaseEndStopAndAfterACrash() throws Exception {
        start("arrakis", "");
        // Alice's team from before the campaign, which the plugin must remember and give back.
        board().registerNewTeam("sietch");
        alice = server.join("Alice"); bob = server.join("Bob");
        board().getTeam("sietch").addEntry("Alice");
        // A 2.5-second lease, so it runs out during this test.
        view(2_500);
        server.runTicks(100);
        assertTrue(server.await(() -> HARKONNEN.equals(team("Bob")), 100));
        assertEquals(ATREIDES, team("Alice"));
        // Leaving the server takes Bob off the projected team at once.
        server.quit(bob, null);
        assertNull(team("Bob"));
        // The lease ends locally even though the website keeps answering the stale view.
        assertTrue(server.await(() -> "sietch".equals(team("Alice")), 100));
        // When the lease ends, the campaign team itself is unregistered, not just emptied.
        assertNull(board().getTeam(ATREIDES));
        view(40_000);
        server.runTicks(100);
        assertTrue(server.await(() -> ATREIDES.equals(team("Alice")), 100));
        // war-teams.yml is the plugin's receipt of each player's previous team; scoreboard.yml
        // holds the saved main scoreboard.
        Path data = dir.resolve("arrakis/plugins/JarvisTranslator/war-teams.yml"), scores = dir.resolve("arrakis/world/data/scoreboard.yml");
        // Both are copied while Alice is on the projected team, so the receipt names sietch as the
        // team to restore.
        String receipt = Files.readString(data), teams = Files.readString(scores);
        assertTrue(receipt.contains("team: sietch"));
        // An orderly stop puts Alice back on sietch before the scoreboard is saved.
        server.stop();
        assertTrue(Files.readString(scores).contains("sietch: [Alice]"));
        // A crash leaves the projected teams and the receipt behind; the next start puts Alice back.
        Files.writeString(data, receipt); Files.writeString(scores, teams);
        // Starts the same server folder again, now holding the files copied while projected.
        server = StandInServer.start(dir.resolve("arrakis").toFile(), "JarvisTranslator");
        assertEquals("sietch", team("Alice"));
        assertNull(board().getTeam(ATREIDES));
        // Once Alice is restored, the receipt holds no teams.
        assertEquals("teams: []\n", Files.readString(data));
    }

    @Test void onlyOpposingSidesFightInTheirProvinceWorlds() throws Exception {
        enrol();
        for (Player p : List.of(alice, bob, carol, dave)) place(p, "arrakis", 10);
        // Another plug-in's protection cancelled the hit first; the war rule still lets opponents fight.
        var hit = new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 4);
        hit.setCancelled(true);
        // Alice (Atreides) against Bob (Harkonnen): the war rule turns the earlier cancellation
        // back off.
        assertFalse(server.call(hit).isCancelled());
        assertFalse(server.call(new EntityCombustByEntityEvent(bob, alice)).isCancelled());
        // Each pair has either a player on no roster (Carol, in both directions) or two teammates
        // (Bob and Dave), so both damage and fire are cancelled.
        for (Player[] pair : new Player[][] {{alice, carol}, {carol, alice}, {bob, dave}}) {
            assertTrue(server.call(new EntityDamageByEntityEvent(pair[0], pair[1], DamageCause.ENTITY_ATTACK, 4)).isCancelled());
            assertTrue(server.call(new EntityCombustByEntityEvent(pair[0], pair[1])).isCancelled());
        }
        World arrakis = Bukkit.getWorld("arrakis");
        var potion = arrakis.spawn(alice.getLocation(), ThrownPotion.class, p -> {
            var item = new ItemStack(Material.SPLASH_POTION); var meta = (PotionMeta) item.getItemMeta();
            meta.setBasePotionType(PotionType.HARMING); item.setItemMeta(meta); p.setItem(item); p.setShooter(alice);
        });
        // Bob and Dave are Alice's opponents, while Carol is on no roster.
        var splash = server.call(new PotionSplashEvent(potion, null, Map.<LivingEntity, Double>of(bob, 1.0, carol, 1.0, dave, 0.5)));
        // Bob keeps 1.0 and Dave keeps his 0.5, while Carol reads 0.0.
        assertEquals(List.of(1.0, 0.0, 0.5), List.of(splash.getIntensity(bob), splash.getIntensity(carol), splash.getIntensity(dave)));
        var cloud = arrakis.spawn(bob.getLocation(), AreaEffectCloud.class, c -> { c.setBasePotionType(PotionType.POISON); c.setSource(bob); });
        // The list is a mutable ArrayList because the listener takes entities out of it. Only
        // Alice, Bob's opponent, is left; Carol (no roster) and Dave (Bob's teammate) go.
        var apply = server.call(new AreaEffectCloudApplyEvent(cloud, new ArrayList<>(List.of(alice, carol, dave))));
        assertEquals(List.of(alice), apply.getAffectedEntities());
        // Outside the campaign's province worlds opponents are protected too.
        place(alice, "world", 0); place(bob, "world", 1);
        assertTrue(server.call(new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 4)).isCancelled());
    }

    @Test void theFirstRealHitIsReportedOncePerCampaignAndPlayer() throws Exception {
        enrol();
        answer("wars.participate.json", "{}");
        for (Player p : List.of(alice, bob, carol)) place(p, "arrakis", 10);
        // Carol is on no roster, so this hit does not count.
        server.call(new EntityDamageByEntityEvent(alice, carol, DamageCause.ENTITY_ATTACK, 4));
        // A hit for zero damage is not a real hit.
        server.call(new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 0));
        // Alice's first real hit on an opponent, and the only report the test expects.
        server.call(new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 4));
        server.call(new EntityDamageByEntityEvent(bob, alice, DamageCause.ENTITY_ATTACK, 4));
        // A repeat of Alice's hit on Bob must not be reported a second time.
        server.call(new EntityDamageByEntityEvent(alice, bob, DamageCause.ENTITY_ATTACK, 4));
        // Waiting until the journal's pending list is empty means the participate report got its
        // answer.
        Path journal = dir.resolve("arrakis/plugins/JarvisTranslator/war-captures.yml");
        assertTrue(server.await(() -> Files.exists(journal) && readString(journal).equals("pending: []\n"), 100));
        // The wars log also holds the roster reads, so only participate bodies are kept.
        List<JsonObject> reported = requests("wars").stream().filter(q -> q.get("action").getAsString().equals("participate")).toList();
        assertEquals(1, reported.size());
        JsonObject sent = reported.getFirst();
        // The body names the campaign, the attacker, the victim and the world of the hit.
        assertEquals(List.of(CAMPAIGN, alice.getUniqueId().toString(), bob.getUniqueId().toString(), Bukkit.getWorld("arrakis").getUID().toString()),
                List.of(sent.get("campaignId").getAsString(), sent.get("uuid").getAsString(), sent.get("opponentUuid").getAsString(), sent.get("worldUuid").getAsString()));
    }

    @Test void medalsAreAppliedThroughDuneCoreAndAcknowledged() throws Exception {
        // DuneCore is loaded as well, since the medal's XP is applied through it.
        start("arrakis", "", "JarvisTranslator", "DuneCore");
        String key = UUID.randomUUID().toString();
        answer("wars.medal-read.json", "{\"medals\":[{\"keyId\":\"" + key + "\",\"xp\":50}]}");
        answer("wars.medal-ack.json", "{}");
        alice = server.join("Alice");
        // 200 ticks give the medal poll time to run for the online Alice.
        server.runTicks(200);
        List<JsonObject> acks = new ArrayList<>();
        // The list is cleared each round, so it holds the medal-ack bodies from the latest read of
        // the log.
        assertTrue(server.await(() -> { acks.clear(); requests("wars").stream().filter(q -> q.get("action").getAsString().equals("medal-ack")).forEach(acks::add); return !acks.isEmpty(); }, 100));
        assertEquals(key, acks.getFirst().get("keyId").getAsString());
        assertEquals(alice.getUniqueId().toString(), acks.getFirst().get("uuid").getAsString());
        assertTrue(alice.messages().contains("War medal awarded: +50 XP."));
    }

    @Test void aHomeBlockMarkerOpensTheMenuAndJournalsTheCaptureUntilAnswered() throws Exception {
        // WelvelioGUI is loaded for the menu that the marker opens.
        enrol("JarvisTranslator", "WelvelioGUI");
        place(alice, "arrakis", 0);
        // With no one near the Home Block, no Interaction marker exists yet.
        assertTrue(Bukkit.getWorld("arrakis").getEntitiesByClass(Interaction.class).isEmpty());
        // Alice, Bob and Carol stand 2 blocks east of the Home Block at 100 64 -40; Dave stands 20
        // blocks east.
        for (Player p : List.of(alice, bob, carol)) p.teleport(new Location(Bukkit.getWorld("arrakis"), 102, 64, -40));
        dave.teleport(new Location(Bukkit.getWorld("arrakis"), 120, 64, -40));
        server.runTicks(2);
        Interaction marker = Bukkit.getWorld("arrakis").getEntitiesByClass(Interaction.class).iterator().next();
        // The marker sits at the centre of the block: 100 + 0.5 and -40 + 0.5.
        assertEquals(new Location(Bukkit.getWorld("arrakis"), 100.5, 64, -39.5), marker.getLocation());
        // Every click on the marker is cancelled, whoever clicks.
        for (Player p : List.of(alice, bob, carol, dave)) assertTrue(server.call(new PlayerInteractEntityEvent(p, marker, EquipmentSlot.HAND)).isCancelled());
        // Alice's side holds Carthag, so her click only confirms the deed.
        assertEquals("Your side's Home Block deed is secured.", alice.messages().getLast());
        // An opponent sees the province name and the holder's display name taken from the report.
        assertTrue(bob.messages().contains("Home Block deed: Carthag · held by House Atreides"));
        for (Player p : List.of(bob, carol, dave)) server.console(p.getName() + ": /capture");
        // Carol is on no roster.
        assertEquals("An opposing declared war roster is required.", carol.messages().getLast());
        // Dave is on the opposing roster but 20 blocks away.
        assertEquals("Return to this registered Home Block deed.", dave.messages().getLast());
        // Bob is an opponent standing at the block, so his capture goes out for verification.
        assertEquals("JARVIS is verifying this Home Block capture.", bob.messages().getLast());
        Path journal = dir.resolve("arrakis/plugins/JarvisTranslator/war-captures.yml");
        // The website has no answer yet: the capture stays journalled and is sent again with the next poll.
        List<JsonObject> sent = await("wars", 2);
        assertTrue(Files.readString(journal).contains("\"action\":\"capture\""));
        // With an answer in place, the journalled capture is sent again on a later poll and
        // accepted.
        answer("wars.capture.json", "{}");
        server.runTicks(100);
        assertTrue(server.await(() -> bob.messages().getLast().equals("Home Block capture verified. Your campaign map will refresh."), 100));
        assertEquals("pending: []\n", Files.readString(journal));
        JsonObject capture = sent.stream().filter(q -> q.get("action").getAsString().equals("capture")).findFirst().orElseThrow();
        // The body carries Carthag's id, its claimRevision 3, the report revision 7 as
        // expectedRevision, and Bob's own x of 102.0 rather than the block's 100.
        assertEquals(List.of(HOME, "3", "7", "102.0"), List.of(capture.get("provinceId").getAsString(), capture.get("claimRevision").getAsString(),
                capture.get("expectedRevision").getAsString(), capture.getAsJsonObject("position").get("x").getAsString()));
    }

    @Test void warReportAnswersTheCampaignAndMusterIsForwarded() throws Exception {
        enrol();
        // The answer echoes ${rally} and ${server}; the expected result shows them as Carthag and
        // arrakis.
        answer("war-muster.json", "{\"ok\":true,\"rally\":\"${rally}\",\"server\":\"${server}\"}");
        assertEquals(7, jarvis.warReport(alice.getUniqueId()).getAsJsonArray("campaigns").get(0).getAsJsonObject().get("revision").getAsInt());
        // Carol is on no roster and gets an empty campaign list, not an error.
        assertEquals("{\"ok\":true,\"campaigns\":[]}", jarvis.warReport(carol.getUniqueId()).toString());
        JsonObject input = JsonParser.parseString("{\"rally\":\"Carthag\"}").getAsJsonObject();
        // The input gives only the rally; the server name arrakis appears in the result.
        assertEquals("{\"ok\":true,\"rally\":\"Carthag\",\"server\":\"arrakis\"}", jarvis.requestWarMuster(alice.getUniqueId(), input).toString());
        assertEquals(alice.getUniqueId().toString(), requests("war-muster").getFirst().get("uuid").getAsString());
        // An input that names a server and gives no rally is refused.
        assertThrows(IllegalArgumentException.class, () -> jarvis.requestWarMuster(alice.getUniqueId(), JsonParser.parseString("{\"server\":\"lobby\"}").getAsJsonObject()));
    }

    @Test void theLobbyHasNoWarCampaigns() throws Exception {
        start("lobby", "");
        alice = server.join("Alice");
        server.runTicks(100);
        // The condition is never true, so this only runs 20 more ticks in which a poll could
        // happen.
        server.await(() -> false, 20);
        assertEquals("{\"ok\":true,\"campaigns\":[]}", jarvis.warReport(alice.getUniqueId()).toString());
        assertTrue(requests("wars").isEmpty());
    }

    @Test void aViewThatFailsValidationKeepsThePreviousRoster() throws Exception {
        enrol();
        // A lease more than 46 seconds ahead rejects the whole view, which would put Alice on Harkonnen.
        view(60_000, "Bob", "Alice");
        server.runTicks(100);
        // A second wars call shows that a poll read the new view.
        await("wars", 2);
        server.await(() -> false, 10);
        // Alice keeps the team from the last valid view.
        assertEquals(ATREIDES, team("Alice"));
    }

    @Test void combatNeedsLiveLeasesOfOneCampaignOnOpposingSidesInAWorldOfBoth() {
        // a attacks v; both list the world here, and only v lists there.
        UUID campaign = UUID.randomUUID(), a = UUID.randomUUID(), v = UUID.randomUUID(), here = UUID.randomUUID(), there = UUID.randomUUID();
        // A mutable map, so the last case can replace the victim. Each Member gives the campaign,
        // side, lease end and worlds.
        var members = new HashMap<UUID, WarCombatPolicy.Member>(Map.of(a, new WarCombatPolicy.Member(campaign, "red", 1000, Set.of(here)),
                v, new WarCombatPolicy.Member(campaign, "blue", 2000, Set.of(here, there))));
        // At 999 both leases are live, the sides differ and the world is shared.
        assertEquals(WarCombatPolicy.Decision.ALLOW, WarCombatPolicy.decide(members, a, v, here, 999));
        // there is not among a's worlds.
        assertEquals(WarCombatPolicy.Decision.DENY, WarCombatPolicy.decide(members, a, v, there, 999));
        // A lease ending exactly now is over: only the victim is still enrolled.
        assertEquals(WarCombatPolicy.Decision.DENY, WarCombatPolicy.decide(members, a, v, here, 1000));
        // At 2000 both leases are over, so neither player is enrolled and the decision is left to
        // other rules.
        assertEquals(WarCombatPolicy.Decision.DEFAULT, WarCombatPolicy.decide(members, a, v, here, 2000));
        members.put(v, new WarCombatPolicy.Member(UUID.randomUUID(), "blue", 2000, Set.of(here)));
        // The leases are live and the world is shared, but the campaigns differ.
        assertEquals(WarCombatPolicy.Decision.DENY, WarCombatPolicy.decide(members, a, v, here, 999));
    }

    /**
     * Wraps the IOException as unchecked so this can run inside the lambda given to server.await.
     */
    private static String readString(Path file) {
        try { return Files.readString(file); } catch (java.io.IOException failure) { throw new java.io.UncheckedIOException(failure); }
    }
}
