package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dansplugins.factionsystem.MedievalFactions;
import com.dansplugins.factionsystem.area.MfPosition;
import com.dansplugins.factionsystem.faction.MfFaction;
import com.dansplugins.factionsystem.service.Services;
import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.WorldCoord;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.website.WebsiteStandIn;

class NativeKeySyncTest {
    /**
     * Fixed ids for clan A, clan B, the company and the office; the same strings show up, without
     * hyphens, in region names and as Towny UUIDs.
     */
    private static final String A = "a0000000-0000-4000-8000-000000000001", B = "b0000000-0000-4000-8000-000000000002",
            COMPANY = "c0000000-0000-4000-8000-000000000003", OFFICE = "e0000000-0000-4000-8000-000000000005";
    @TempDir Path dir;

    /**
     * Builds the name-based UUID from "OfflinePlayer:" plus the name, the form Bukkit uses for
     * offline players.
     */
    private static String id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString(); }
    /**
     * Home JSON with "W" as a world id; every written state replaces it with the real world UID.
     */
    private static String home(int x, int z) { return "{\"source\":\"minecraft\",\"worldUuid\":\"W\",\"position\":{\"x\":" + x + ",\"y\":64,\"z\":" + z + "}}"; }
    /**
     * Relationship ids are name UUIDs of "jarvis:" plus a source string such as "parent:<id>" or
     * "war:<key>:reverse".
     */
    private static String relation(String source) { return UUID.nameUUIDFromBytes(("jarvis:" + source).getBytes(StandardCharsets.UTF_8)).toString(); }

    @Test void syncProjectsClansCompaniesAndOfficesAndCleansRetiredClans() throws Exception {
        // The folder giedi_prime has no native.server-key set: the key giedi-prime comes from its name.
        Path server = dir.resolve("giedi_prime"), site = dir.resolve("site");
        WebsiteStandIn web = WebsiteStandIn.start(site, 0);
        Files.createDirectories(server.resolve("plugins/DuneEss"));
        Files.writeString(server.resolve("plugins/DuneEss/website-bridge.yml"), "url: http://127.0.0.1:" + web.port() + "\nsecret: 0123456789abcdef0123456789abcdef\n");
        Files.createDirectories(server.resolve("plugins/JarvisTranslator"));
        // Home NPCs are switched on so the sync spawns villagers at homes.
        Files.writeString(server.resolve("plugins/JarvisTranslator/config.yml"), "pol-home-npcs-enabled: true\n");
        // An empty reply for the cleanup call the second pass makes.
        Files.writeString(site.resolve("home-cleanup.json"), "{}");
        StandInServer s = StandInServer.start(server.toFile(), "JarvisTranslator", "MedievalFactions", "Towny", "WorldGuard");
        try {
            World world = Bukkit.getWorld("giedi_prime"); UUID w = world.getUID();
            // Clan A has an owner with reputation level 3, an officer with null reputation, a home
            // at 10,20 and chunks (0,1) and (1,1); clan B is protected and names clan A as its
            // parent.
            String clanA = "{\"id\":\"" + A + "\",\"lifecycle\":\"active\",\"hidden\":false,\"tag\":\"ATR\",\"name\":\"House Atreides\",\"description\":\"Desert power\",\"protected\":false,"
                    + "\"members\":[{\"uuid\":\"" + id("Alice") + "\",\"role\":\"owner\",\"name\":\"Alice\",\"reputation\":{\"level\":3}},{\"uuid\":\"" + id("Bob") + "\",\"role\":\"officer\",\"name\":\"Bob\",\"reputation\":null}],"
                    + "\"parent\":null,\"homeBlock\":" + home(10, 20) + ",\"claimedChunks\":[{\"x\":0,\"z\":1},{\"x\":1,\"z\":1}]}";
            String clanB = "{\"id\":\"" + B + "\",\"lifecycle\":\"active\",\"hidden\":false,\"tag\":\"FRE\",\"name\":\"Fremen\",\"description\":\"Sietch Tabr\",\"protected\":true,"
                    + "\"members\":[{\"uuid\":\"" + id("Carol") + "\",\"role\":\"member\",\"name\":\"Carol\"}],\"parent\":{\"kind\":\"clan\",\"id\":\"" + A + "\"},"
                    + "\"homeBlock\":" + home(100, 100) + ",\"claimedChunks\":[{\"x\":6,\"z\":6}]}";
            String company = "{\"id\":\"" + COMPANY + "\",\"lifecycle\":\"active\",\"hidden\":false,\"name\":\"Spice Guild\",\"members\":[{\"uuid\":\"" + id("Dave") + "\",\"name\":\"Dave\",\"role\":\"owner\"},"
                    + "{\"uuid\":\"" + id("Erin") + "\",\"name\":\"Erin\",\"role\":\"officer\"}],\"managers\":[{\"uuid\":\"" + id("Frank") + "\",\"name\":\"Frank\"}],"
                    + "\"homeBlock\":" + home(-40, -40) + ",\"claimedChunks\":[{\"x\":-3,\"z\":-3}]}";
            String office = "{\"id\":\"" + OFFICE + "\",\"name\":\"Imperial Office\",\"officeKey\":\"emperor\",\"leader\":{\"uuid\":\"" + id("Gina") + "\",\"name\":\"Gina\"},"
                    + "\"lifecycle\":\"active\",\"homeBlock\":" + home(200, 200) + ",\"claimedChunks\":[{\"x\":12,\"z\":12}]}";
            String war = "{\"keyId\":\"f0000000-0000-4000-8000-000000000006\",\"attackerId\":\"" + A + "\",\"defenderId\":\"" + B + "\",\"active\":true}";
            Files.writeString(site.resolve("native-state.json"), ("{\"clans\":[" + clanA + "," + clanB + "],\"companies\":[" + company + "],\"offices\":[" + office + "],\"wars\":[" + war + "]}").replace("\"W\"", "\"" + w + "\""));
            Path data = server.resolve("plugins/JarvisTranslator");
            Player alice = s.join("Alice");
            // The sync runs asynchronously, so the status line is polled until it reports the
            // projected counts.
            s.console("Alice: /jarvistranslator sync");
            // /jarvistranslator shows the status line once the sync has gone through.
            assertTrue(s.await(() -> { s.console("Alice: /jarvistranslator"); return alice.messages().getLast().startsWith("Central keys connected; 2 clans, 2 towns, 2 nations, 1 wars"); }, 200));

            Services mf = ((MedievalFactions) Bukkit.getPluginManager().getPlugin("MedievalFactions")).getServices();
            MfFaction atreides = mf.getFactionService().getFactionByFactionId(A);
            // The description joins the clan name and its description with " · ".
            assertEquals("House Atreides · Desert power", atreides.getDescription());
            assertEquals(List.of("Owner", "Officer"), atreides.getMembers().stream().map(m -> m.getRole().getName()).toList());
            // Reputation level 3 becomes power 3, and the null reputation becomes fixed power 0.
            assertEquals(3.0, mf.getPlayerService().getPlayerByPlayerId(id("Alice")).getPower());
            assertEquals(0.0, mf.getPlayerService().getPlayerByPlayerId(id("Bob")).getFixedPower());
            // A protected clan maps to the isNeutral flag, its parent link to a LIEGE
            // relationship, and the war to an AT_WAR reverse relationship.
            assertEquals(true, mf.getFactionService().getFactionByFactionId(B).getFlags().getValuesByName().get("isNeutral"));
            assertEquals("LIEGE", mf.getFactionRelationshipService().getRelationshipByRelationshipId(relation("parent:" + B)).getType().name());
            assertEquals("AT_WAR", mf.getFactionRelationshipService().getRelationshipByRelationshipId(relation("war:f0000000-0000-4000-8000-000000000006:reverse")).getType().name());
            // The home is placed at the block centre, so x 10 and z 20 become 10.5 and 20.5.
            assertEquals(new MfPosition(w, 10.5, 64, 20.5, 0, 0), atreides.getHome());
            assertEquals(A, mf.getClaimService().getClaim(w, 1, 1).getFactionId());

            TownyUniverse towny = TownyUniverse.getInstance();
            Town guild = towny.getTown(UUID.fromString(COMPANY)), imperial = towny.getTown(UUID.fromString(OFFICE));
            // The town name replaces spaces with underscores and adds the first six characters of
            // the id: "Spice Guild" with c0000000-… gives Spice_Guild_c00000.
            assertEquals("Spice_Guild_c00000", guild.getName());
            assertEquals("Dave", guild.getMayor().getName());
            // Officers get the assistant rank, and managers are trusted without joining the town.
            assertTrue(towny.getResident(UUID.fromString(id("Erin"))).hasTownRank("assistant"));
            assertTrue(guild.hasTrustedResident(towny.getResident(UUID.fromString(id("Frank")))) && !towny.getResident(UUID.fromString(id("Frank"))).hasTown());
            // Each company and office also gets a nation with its own UUID, whose capital is the
            // town.
            assertEquals(guild, towny.getNation(UUID.fromString(COMPANY)).getCapital());
            // Home -40,-40 lies in chunk (-3,-3) because -40/16 = -2.5 rounds down to -3, and the
            // spawn is that home's block centre.
            assertEquals(new WorldCoord("giedi_prime", -3, -3), guild.getHomeBlock().getWorldCoord());
            assertEquals(new Location(world, -39.5, 64, -39.5), guild.getSpawn());
            assertEquals("Gina", imperial.getMayor().getName());
            assertEquals(new Location(world, 200.5, 64, 200.5), towny.getNation(UUID.fromString(OFFICE)).getSpawn());

            Set<String> regions = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world)).getRegions().keySet();
            // Region names take the form dr_<kind>_<id without hyphens>_c_<chunkX>_<chunkZ>, one
            // per claimed chunk, and the office's regions use the protected kind.
            assertEquals(Set.of("dr_clan_a0000000000040008000000000000001_c_0_1", "dr_clan_a0000000000040008000000000000001_c_1_1",
                    "dr_clan_b0000000000040008000000000000002_c_6_6", "dr_company_c0000000000040008000000000000003_c_-3_-3",
                    "dr_protected_e0000000000040008000000000000005_c_12_12"), regions);

            YamlConfiguration npcs = YamlConfiguration.loadConfiguration(data.resolve("home-npc-projection.yml").toFile());
            // The projection file records each clan home's villager entity id, and the villager
            // stands one block east of the home (x 10.5 → 11.5).
            Villager villager = (Villager) Bukkit.getEntity(UUID.fromString(npcs.getString("clan." + A + ".entity")));
            assertEquals(new Location(world, 11.5, 64, 20.5), villager.getLocation());
            // The home projection stores world UID, chunk x and chunk z: home 10,20 lies in chunk
            // (0,1).
            assertEquals(w + ":0:1", YamlConfiguration.loadConfiguration(data.resolve("home-projection.yml").toFile()).getString("clan." + A));
            assertEquals(List.of(A, B), YamlConfiguration.loadConfiguration(data.resolve("native-receipts.yml").toFile()).getStringList("factions"));

            // Clan B is no longer sent and its relocation waits for cleanup; the homes of clan A and the company move into
            // another of their listed chunks, which keep the chunk the home leaves.
            String moved = company.replace("\"x\":-40,", "\"x\":-24,").replace("[{\"x\":-3,\"z\":-3}]", "[{\"x\":-3,\"z\":-3},{\"x\":-2,\"z\":-3}]");
            Files.writeString(site.resolve("native-state.json"), ("{\"clans\":[" + clanA.replace("\"x\":10,", "\"x\":20,") + "],\"companies\":[" + moved + "],\"offices\":[" + office
                    + "],\"wars\":[],\"relocations\":[{\"kind\":\"clan\",\"id\":\"" + B + "\",\"requestId\":\"r1\",\"keyId\":\"k1\"}]}").replace("\"W\"", "\"" + w + "\""));
            s.console("jarvistranslator sync");
            assertTrue(s.await(() -> read(site.resolve("requests.log")).contains("/home-cleanup"), 200));
            assertNull(mf.getFactionService().getFactionByFactionId(B));
            assertNull(mf.getClaimService().getClaim(w, 6, 6));
            assertTrue(regions(world).stream().noneMatch(r -> r.startsWith("dr_clan_b")));
            // The villager follows the moved home and keeps its one-block east offset (20.5 →
            // 21.5).
            assertEquals(new Location(world, 21.5, 64, 20.5), villager.getLocation());
            assertEquals(2, world.getEntitiesByClass(Villager.class).size());
            // The chunks the homes left, (0,1) for clan A and (-3,-3) for the guild, stay claimed.
            assertEquals(A, mf.getClaimService().getClaim(w, 0, 1).getFactionId());
            assertEquals(guild, towny.getTownBlockOrNull(new WorldCoord("giedi_prime", -3, -3)).getTownOrNull());

            // Clan A's home is withdrawn, then its members set one natively: a later pass keeps that home.
            String homeless = clanA.replace("\"homeBlock\":" + home(10, 20), "\"homeBlock\":null");
            Files.writeString(site.resolve("native-state.json"), ("{\"clans\":[" + homeless + "],\"companies\":[" + moved + "],\"offices\":[" + office + "],\"wars\":[]}").replace("\"W\"", "\"" + w + "\""));
            s.console("jarvistranslator sync");
            // Awaiting the cleared home confirms the pass that withdraws the home has been
            // applied.
            assertTrue(s.await(() -> mf.getFactionService().getFactionByFactionId(A).getHome() == null, 200));
            MfFaction withdrawn = mf.getFactionService().getFactionByFactionId(A);
            MfPosition set = new MfPosition(w, 30.5, 64, 20.5, 0, 0);
            // A home set natively by copying the faction with a new position, as if its members
            // had set it in game.
            mf.getFactionService().save((MfFaction) NativeReflection.copyFaction(withdrawn, Bukkit.getPluginManager().getPlugin("MedievalFactions"),
                    withdrawn.getName(), withdrawn.getDescription(), withdrawn.getMembers(), withdrawn.getFlags(), set));
            // Only the description changes, so its arrival shows the next pass has run before the
            // home is checked.
            Files.writeString(site.resolve("native-state.json"), ("{\"clans\":[" + homeless.replace("Desert power", "Water of life") + "],\"companies\":[" + moved + "],\"offices\":[" + office + "],\"wars\":[]}").replace("\"W\"", "\"" + w + "\""));
            s.console("jarvistranslator sync");
            assertTrue(s.await(() -> mf.getFactionService().getFactionByFactionId(A).getDescription().endsWith("Water of life"), 200));
            // The pass keeps the native home because the state sends no home for clan A.
            assertEquals(set, mf.getFactionService().getFactionByFactionId(A).getHome());
        } finally { s.stop(); web.stop(); }
    }

    private static Set<String> regions(World world) {
        return WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world)).getRegions().keySet();
    }
    /**
     * Returns an empty string while the file does not exist yet, so polling predicates can read it
     * before the first request is logged.
     */
    private static String read(Path file) {
        try { return Files.exists(file) ? Files.readString(file) : ""; } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }
}
