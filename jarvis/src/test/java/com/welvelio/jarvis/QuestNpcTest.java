/*
 * Exercises the plug-in's quest NPC turn-ins against the local MariaDB `dune` database and a
 * scripted website. Each test calls `arrive` first. `arrive` clears Paul's stored operations,
 * starts a world with the listed plug-ins, scripts the observe reply and places Paul. The test
 * then spawns tagged NPCs with `npc`, gets a permit from `permit`, and passes it to the jarvis
 * method under test. Results are read from Paul's inventory with `count` and from the website's
 * request log with `observed` or `await`. `npc`, `permit` and `count` all read the `paul` field,
 * so they only work after `arrive` has set it.
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Issue 6: the quest NPC jobs (starter kit, research, turn-ins, cargo, spice refining) on MariaDB and the website stand-in. */
class QuestNpcTest extends WebsiteRun {
    /**
     * PAUL is the name-based UUID of "OfflinePlayer:Paul", the form an offline-mode server gives a
     * player, so it matches the player `server.join("Paul")` creates. That lets `sql` clear his
     * rows before he joins. POL is the config line that turns on mission contract observations;
     * the supply test also flips the same key at runtime.
     */
    private static final String PAUL = UUID.nameUUIDFromBytes("OfflinePlayer:Paul".getBytes(StandardCharsets.UTF_8)).toString(), POL = "pol-contract-observations-enabled: true\n";
    /**
     * EI holds an item's ExecutableItems id and ITEM the welvelio item id. `stack` writes either
     * one as a string, and `count` reads them back from their "namespace:key" text.
     */
    private static final NamespacedKey EI = new NamespacedKey("executableitems", "ei-id"), ITEM = new NamespacedKey("welvelio", "item");
    private Player paul;

    private Player arrive(String key, String config) throws Exception {
        // Rows left by earlier tests must go before the server starts, because
        // `storedReceiptsAreReplayedToTheWebsiteOnJoin` shows stored rows are sent again when Paul
        // joins, which would add observe requests that the tests count.
        sql("DELETE FROM dune_exchange_inventory_ops WHERE actor_uuid=?", PAUL);
        start(key, config, "JarvisTranslator", "DuneCore", "SCore", "ExecutableItems");
        // Each successful turn-in posts an observe request, so a plain ok reply is scripted for it
        // before anything is triggered.
        answer("quests.observe.json", "{\"ok\":true}");
        paul = server.join("Paul");
        // Standing Paul at x 0.5 makes the x of each `npc` call his distance to it; for example,
        // an NPC at 4.5 is 4 blocks away. The cargo test uses the returned player to restore his
        // inventory after a restart.
        paul.teleport(new Location(Bukkit.getWorld(key), 0.5, 64, 0.5));
        return paul;
    }

    /**
     * Opens a new connection for every statement and closes it with the statement, even when the
     * update throws. JDBC parameters are numbered from 1, hence i + 1. Only updates are run;
     * nothing is read back.
     */
    private static void sql(String statement, Object... values) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dune", "dune", "dune"); var q = db.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) q.setObject(i + 1, values[i]);
            q.executeUpdate();
        }
    }

    /** An NPC as another plug-in of the network spawns it: a living entity carrying the tag the code looks for. */
    private UUID npc(EntityType type, double x, double y, double z, String tag, String role) {
        Entity entity = paul.getWorld().spawnEntity(new Location(paul.getWorld(), x, y, z), type);
        // A null role stores a byte flag under the tag, as the quartermaster and smuggler tags
        // use. A role stores its name as a string under the tag, as `welvelio:quest_character`
        // does with "stilgar".
        if (role == null) entity.getPersistentDataContainer().set(NamespacedKey.fromString(tag), PersistentDataType.BYTE, (byte) 1);
        else entity.getPersistentDataContainer().set(NamespacedKey.fromString(tag), PersistentDataType.STRING, role);
        return entity.getUniqueId();
    }

    /** Asks the website for a permit through requestQuests; the answer echoes the request's npcUuid and requestId. */
    private JsonObject permit(String action, String fields, String... request) throws Exception {
        // The `fields` text is spliced in before the closing brace, so it must start with a comma.
        // Its `${...}` placeholders are filled from the request's own properties; for example,
        // "quantity","25" turns `${quantity}` into 25 in the husbandry test.
        answer("quests." + action + ".json", "{\"ok\":true,\"allowed\":true,\"action\":\"" + action + "\",\"playerUuid\":\"${uuid}\",\"requestId\":\"${requestId}\","
                + "\"expiresAt\":4102444800000,\"server\":\"${server}\",\"npcUuid\":\"${npcUuid}\"" + fields + "}");
        JsonObject input = new JsonObject();
        // The random requestId is added first, so a caller's own "requestId" pair replaces it,
        // because Gson's `addProperty` overwrites; the cargo seal relies on this to make the
        // request id equal the manifest id.
        input.addProperty("action", action); input.addProperty("requestId", UUID.randomUUID().toString());
        // The varargs are read as alternating name and value, so
        // "operation","obtain","npcUuid",npc adds two properties.
        for (int i = 0; i < request.length; i += 2) input.addProperty(request[i], request[i + 1]);
        return jarvis.requestQuests(paul.getUniqueId(), input);
    }

    /**
     * `getItemMeta` returns a copy, so the tag only reaches the stack once the meta is set back.
     */
    private static ItemStack stack(Material type, int amount, NamespacedKey key, String value) {
        ItemStack stack = new ItemStack(type, amount);
        var meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Sums the amounts of all matching stacks, armour and offhand slots included. A null tag
     * counts tagged and plain stacks alike, which is why the research test expects 4 + 30 iron.
     * Otherwise a stack counts only when its tag string equals `value`; a missing tag reads as
     * null and fails `equals`.
     */
    private int count(Material type, String tag, String value) {
        return Arrays.stream(paul.getInventory().getContents()).filter(i -> i != null && i.getType() == type && (tag == null
                || value.equals(i.getItemMeta().getPersistentDataContainer().get(NamespacedKey.fromString(tag), PersistentDataType.STRING)))).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * `count` is the total number of quests requests to wait for, permits included. The result
     * keeps only the observe requests' kinds, in order; in the research test, 4 requests are two
     * permits plus two observations.
     */
    private List<String> observed(int count) { return await("quests", count).stream().filter(q -> q.get("action").getAsString().equals("observe")).map(q -> q.get("kind").getAsString()).toList(); }

    /** A kit entry as the website builds it from the plug-in's own template catalogue. */
    private String design(String id) {
        // Reads the template by id from the plug-in's bundled item-templates.json. Its quality,
        // equipmentMark, itemClass and material are copied as raw JSON values, so the entry
        // carries exactly what the catalogue says.
        JsonObject t = JsonParser.parseReader(new InputStreamReader(jarvis.getResource("item-templates.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("templates").getAsJsonObject(id);
        return "{\"quantity\":1,\"design\":{\"templateId\":\"" + id + "\",\"quality\":" + t.get("quality") + ",\"equipmentMark\":" + t.get("equipmentMark") + ",\"itemClass\":" + t.get("itemClass")
                + ",\"trim\":null,\"enchantments\":{},\"name\":\"" + id + "\",\"lore\":[]},\"template\":{\"material\":" + t.get("material") + ",\"enchantments\":{}}}";
    }

    @Test void theNearestTaggedNpcIsFoundOnlyInSurvivalOrAdventure() throws Exception {
        arrive("arrakis", "");
        // No NPC exists yet, so the lookup fails with the quartermaster hint.
        assertEquals("Stand near Gurney's quartermaster and reopen this quest.", assertThrows(IllegalArgumentException.class, () -> jarvis.starterNpc(paul)).getMessage());
        // The tagged zombie 1 block away and the villager 3.2 blocks above are both nearer than
        // the expected result, yet neither is returned. Among the remaining tagged villagers, the
        // one at 4 blocks wins over the one at 5.
        npc(EntityType.ZOMBIE, 1.5, 64, 0.5, "welvelio:quartermaster", null);
        npc(EntityType.VILLAGER, 0.5, 67.2, 0.5, "welvelio:quartermaster", null);
        npc(EntityType.VILLAGER, 5.5, 64, 0.5, "welvelio:quartermaster", null);
        UUID quartermaster = npc(EntityType.VILLAGER, 4.5, 64, 0.5, "welvelio:quartermaster", null);
        // roma_atani is 2 blocks away and stilgar 4, so `questCharacterNpc` must filter by role
        // rather than take the nearest contact; a husk is accepted as a contact.
        npc(EntityType.VILLAGER, -1.5, 64, 0.5, "welvelio:quest_character", "roma_atani");
        UUID stilgar = npc(EntityType.HUSK, -3.5, 64, 0.5, "welvelio:quest_character", "stilgar");
        assertEquals(quartermaster, jarvis.starterNpc(paul));
        assertEquals(stilgar, jarvis.questCharacterNpc(paul, "stilgar"));
        // No contact carries the shadout_mapes role, so the lookup fails.
        assertEquals("Stand near the named mission contact and reopen this quest.", assertThrows(IllegalArgumentException.class, () -> jarvis.questCharacterNpc(paul, "shadout_mapes")).getMessage());
        paul.setGameMode(GameMode.ADVENTURE);
        assertEquals(quartermaster, jarvis.starterNpc(paul));
        // Adventure was still accepted above; Creative makes both lookups fail before any NPC is
        // matched.
        paul.setGameMode(GameMode.CREATIVE);
        assertEquals("Visit the quest quartermaster in Survival or Adventure mode.", assertThrows(IllegalArgumentException.class, () -> jarvis.starterNpc(paul)).getMessage());
        assertEquals("Visit the named quest contact in Survival or Adventure mode.", assertThrows(IllegalArgumentException.class, () -> jarvis.questCharacterNpc(paul, "stilgar")).getMessage());
    }

    @Test void theStarterKitIsObtainedItsPartsPreparedAndItsArmourSurrenderedForRepair() throws Exception {
        arrive("arrakis", "");
        String npc = npc(EntityType.VILLAGER, 2.5, 64, 0.5, "welvelio:quartermaster", null).toString();
        // `${operation}` and `${access}` echo the request, so a single `fields` text serves the
        // obtain, parts and repair calls.
        String items = ",\"instanceId\":\"6f1f3c1e-2a4b-4c5d-8e9f-0a1b2c3d4e5f\",\"instructionHash\":\"" + "ab".repeat(32) + "\",\"operation\":\"${operation}\",\"access\":\"${access}\",\"items\":["
                + String.join(",", design("dr_s1_common_mk0_helmet"), design("dr_s1_common_mk0_chestplate"), design("dr_s1_common_mk0_leggings"), design("dr_s1_common_mk0_boots"), design("dr_s1_spice_shovel_mk0")) + "],\"parts\":[";
        // The loop adds a comma before every part except the first, keeping the parts array valid
        // JSON.
        for (String[] part : new String[][] {{"starter-repair-plate-v1", "iron_ingot"}, {"starter-binding-patch-v1", "leather"}, {"starter-tool-fitting-v1", "copper_ingot"}, {"starter-calibration-piece-v1", "quartz"}})
            items += (items.endsWith("[") ? "" : ",") + "{\"id\":\"" + part[0] + "\",\"material\":\"minecraft:" + part[1] + "\",\"name\":\"" + part[0] + "\",\"purpose\":\"Repairs the starter kit.\"}";
        String fields = items + "]";
        jarvis.starterKit(paul, permit("prepare_starter", fields, "operation", "obtain", "npcUuid", npc));
        assertEquals("Your half-durability House T0 stillsuit and wooden spice shovel are ready.", paul.messages().getLast());
        // Slot 1 holds the chestplate, the second of the four armour designs handed out.
        ItemStack chest = paul.getInventory().getItem(1);
        assertEquals(Material.NETHERITE_CHESTPLATE, chest.getType());
        // The kit arrives at half durability; for example, a chestplate with maximum durability
        // 407 would carry damage 203 after integer division.
        assertEquals(chest.getType().getMaxDurability() / 2, ((Damageable) chest.getItemMeta()).getDamage());
        // All five kit pieces carry a `starter_instance` tag, which the later repair step relies
        // on to pick them out.
        assertEquals(5, Arrays.stream(paul.getInventory().getStorageContents()).filter(Objects::nonNull)
                .filter(i -> i.getItemMeta().getPersistentDataContainer().has(new NamespacedKey("welvelio", "starter_instance"))).count());
        // The parts step needs these four plain materials, one for each part in `fields`;
        // afterwards all four are tagged starter parts, such as the quartz that becomes the
        // calibration piece.
        for (Material plain : List.of(Material.IRON_INGOT, Material.LEATHER, Material.COPPER_INGOT, Material.QUARTZ)) paul.getInventory().addItem(new ItemStack(plain));
        jarvis.starterKit(paul, permit("prepare_starter", fields, "operation", "parts", "npcUuid", npc));
        assertEquals(1, count(Material.QUARTZ, "welvelio:starter_part", "starter-calibration-piece-v1"));
        assertEquals(4, Arrays.stream(paul.getInventory().getStorageContents()).filter(i -> ExchangeInventory.starterPart(i) != null).count());
        // Journal access confirms away from the quartermaster.
        paul.teleport(new Location(paul.getWorld(), 40.5, 64, 0.5));
        // No npcUuid is sent here, only access "journal", and the quartermaster is now 38 blocks
        // away.
        jarvis.starterKit(paul, permit("prepare_starter", fields, "operation", "repair", "access", "journal"));
        // Repair takes the armour and the four parts, leaving only the shovel.
        List<ItemStack> kept = Arrays.stream(paul.getInventory().getContents()).filter(Objects::nonNull).toList();
        assertEquals(1, kept.size());
        assertTrue(kept.getFirst().getType().name().endsWith("_SHOVEL"));
        // 5 requests are three permits plus two observations, so the parts step produces no
        // observation.
        assertEquals(List.of("starter_acquired", "starter_repaired"), observed(5));
    }

    @Test void researchTakesPlainSamplesAndMayGiveAnUpgradeTemplate() throws Exception {
        arrive("arrakis", "");
        String npc = npc(EntityType.VILLAGER, 2.5, 64, 0.5, "welvelio:quartermaster", null).toString();
        // Paul holds 20 plain iron and 30 iron tagged as a starter repair plate, and the research
        // samples must be plain.
        paul.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 20), stack(Material.IRON_INGOT, 30, ITEM, "starter-repair-plate-v1"));
        String samples = ",\"instructionHash\":\"" + "cd".repeat(32) + "\",\"samples\":[{\"material\":\"iron_ingot\",\"quantity\":8}]";
        // The first permit has no token, so the samples are surrendered and the reward is left to
        // the quest refresh.
        jarvis.research(paul, permit("prepare_research", samples, "npcUuid", npc));
        assertEquals("Research samples surrendered. Refresh the quest and claim its verified reward to unlock the template.", paul.messages().getLast());
        jarvis.research(paul, permit("prepare_research", samples + ",\"tokenId\":\"dr_mark_upgrade\",\"tokenDefinition\":"
                + design("dr_mark_upgrade"), "npcUuid", npc));
        // Each call takes 8 plain iron, so 20 − 8 − 8 = 4 plain remain, and the 30 tagged plates
        // are untouched.
        assertEquals(4 + 30, count(Material.IRON_INGOT, null, null));
        assertEquals(1, count(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, "executableitems:ei-id", "dr_mark_upgrade"));
        assertEquals(List.of("research_submitted", "research_submitted"), observed(4));
    }

    @Test void shadoutMapesTakesCookedJerboaMeatOnArrakis() throws Exception {
        arrive("arrakis", "");
        String mapes = npc(EntityType.VILLAGER, 2.5, 64, 0.5, "welvelio:quest_character", "shadout_mapes").toString();
        // Paul holds 40 genuine meat and 20 plain cooked rabbit, and the plain rabbit does not
        // count toward the turn-in.
        paul.getInventory().addItem(stack(Material.COOKED_RABBIT, 40, EI, "jerboa_cooked_meat"), new ItemStack(Material.COOKED_RABBIT, 20));
        String meat = ",\"quantity\":${quantity},\"definitionId\":\"FREMEN-JERBOA-MEAT\"";
        // Asking for 50 with only 40 genuine fails, and the message states that nothing was taken.
        assertEquals("Bring 50 genuine cooked Jerboa meat. Nothing was surrendered.", assertThrows(IllegalArgumentException.class,
                () -> jarvis.husbandryTurnin(paul, permit("prepare_husbandry_turnin", meat, "quantity", "50", "npcUuid", mapes))).getMessage());
        jarvis.husbandryTurnin(paul, permit("prepare_husbandry_turnin", meat, "quantity", "25", "npcUuid", mapes));
        // Taking 25 from the 40 genuine leaves 15. The plain 20 plus those 15 make 35 cooked
        // rabbit in all.
        assertEquals(15, count(Material.COOKED_RABBIT, "executableitems:ei-id", "jerboa_cooked_meat"));
        assertEquals(35, count(Material.COOKED_RABBIT, null, null));
        assertEquals("Cooked Jerboa meat surrendered. Refresh your Fremen journal to claim the verified reward.", paul.messages().getLast());
        // Three requests are two permits plus one observation, and the observation's kind carries
        // the quantity.
        JsonObject sent = await("quests", 3).getLast();
        assertEquals("husbandry_meat_25", sent.get("kind").getAsString());
        assertEquals(25, sent.get("quantity").getAsInt());
    }

    @Test void missionSuppliesGoOnlyWithTheFlagAndToTheirOwnContact() throws Exception {
        arrive("arrakis", POL);
        String stilgar = npc(EntityType.VILLAGER, 2.5, 64, 0.5, "welvelio:quest_character", "stilgar").toString();
        String roma = npc(EntityType.VILLAGER, -2.5, 64, 0.5, "welvelio:quest_character", "roma_atani").toString();
        paul.getInventory().addItem(stack(Material.POTION, 1, EI, "jerboa_water_vial"), stack(Material.POTION, 1, EI, "jerboa_water_vial"),
                stack(Material.POTION, 1, EI, "jerboa_water_vial"), stack(Material.POTION, 1, EI, "jerboa_water_vial"), stack(Material.POTION, 1, EI, "jerboa_water_vial"), stack(Material.POTION, 1, EI, "jerboa_water_vial"));
        String water = ",\"role\":\"stilgar\",\"definitionId\":\"POL-FREMEN-01\",\"kind\":\"supply_water\",\"item\":\"jerboa_water_vial\",\"quantity\":6";
        // The permit names roma while the `water` payload's role is stilgar, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> jarvis.polSupplyTurnin(paul, permit("prepare_pol_supply", water, "npcUuid", roma)));
        jarvis.getConfig().set("pol-contract-observations-enabled", false);
        // With the flag off, even the right contact refuses, and all 6 vials stay.
        assertEquals("Return to the active named quest contact.", assertThrows(IllegalArgumentException.class,
                () -> jarvis.polSupplyTurnin(paul, permit("prepare_pol_supply", water, "npcUuid", stilgar))).getMessage());
        assertEquals(6, count(Material.POTION, null, null));
        jarvis.getConfig().set("pol-contract-observations-enabled", true);
        jarvis.polSupplyTurnin(paul, permit("prepare_pol_supply", water, "npcUuid", stilgar));
        assertEquals(0, count(Material.POTION, null, null));
        assertEquals("Mission supplies surrendered. Refresh your Reputation journal to claim the verified reward.", paul.messages().getLast());
        // 4 requests are three permits plus the single accepted supply observation.
        assertEquals(List.of("supply_water"), observed(4));
    }

    @Test void cargoIsSealedOnTheLobbyAndItsParcelDeliveredElsewhere() throws Exception {
        arrive("lobby", POL);
        String edric = npc(EntityType.VILLAGER, 2.5, 64, 0.5, "welvelio:quest_character", "edric").toString(), manifest = UUID.randomUUID().toString();
        paul.getInventory().addItem(stack(Material.ORANGE_DYE, 12, ITEM, "spice"));
        String cargo = ",\"npcRole\":\"${npcRole}\",\"manifestId\":\"" + manifest + "\",\"phase\":\"${phase}\",\"definitionId\":\"POL-FREMEN-02\",\"item\":\"spice\",\"quantity\":12";
        // Passing the manifest id as requestId makes the permit's requestId equal its manifestId.
        jarvis.polCargo(paul, permit("prepare_pol_cargo", cargo, "npcRole", "edric", "npcUuid", edric, "phase", "seal", "requestId", manifest));
        assertEquals("Your original mission supplies were sealed. Keep the parcel and take the assigned Guild passage.", paul.messages().getLast());
        // All 12 spice are gone; what remains is the parcel, which the later delivery consumes.
        assertEquals(0, count(Material.ORANGE_DYE, null, null));
        // Delivering at the sealing contact on the lobby is refused.
        assertThrows(IllegalArgumentException.class, () -> jarvis.polCargo(paul, permit("prepare_pol_cargo", cargo, "npcRole", "edric", "npcUuid", edric, "phase", "deliver")));
        // The inventory is kept so it can be carried over to the restarted arrakis world.
        ItemStack[] carried = paul.getInventory().getStorageContents();
        // Waits for the two permits and the seal observation before shutting down, so none is lost
        // to the stop.
        await("quests", 3);
        server.stop(); website.stop();
        arrive("arrakis", POL).getInventory().setStorageContents(carried);
        String stilgar = npc(EntityType.VILLAGER, 2.5, 64, 0.5, "welvelio:quest_character", "stilgar").toString();
        jarvis.polCargo(paul, permit("prepare_pol_cargo", cargo, "npcRole", "stilgar", "npcUuid", stilgar, "phase", "deliver"));
        // The delivery takes the paper parcel.
        assertEquals(0, count(Material.PAPER, null, null));
        assertEquals("Original sealed cargo surrendered; wait for the verified mission receipt.", paul.messages().getLast());
        List<JsonObject> sent = await("quests", 5).stream().filter(q -> q.get("action").getAsString().equals("observe")).toList();
        // Each observation reports the world it came from: the seal from lobby and the delivery
        // from arrakis.
        assertEquals(List.of("cargo_seal lobby", "cargo_deliver arrakis"), sent.stream().map(q -> q.get("kind").getAsString() + " " + q.get("server").getAsString()).toList());
    }

    @Test void aSmugglerRefinesRawSpiceAndPollutesRefinedSpiceWithScrap() throws Exception {
        arrive("arrakis", "");
        String smuggler = npc(EntityType.VILLAGER, 2.5, 64, 0.5, "dunecore:smuggler", null).toString();
        // The refiner is found by the `dunecore:smuggler` tag.
        assertEquals(smuggler, jarvis.refinerNpc(paul).toString());
        paul.getInventory().addItem(stack(Material.ORANGE_DYE, 3, ITEM, "spice"), new ItemStack(Material.NETHERITE_SCRAP, 2));
        jarvis.refineSpice(paul, permit("prepare_refine", ",\"definitionId\":\"${definitionId}\"", "definitionId", "POL-ELYTRA-REFINE", "npcUuid", smuggler));
        // Refining turns 2 of the 3 raw spice into refined spice, leaving 1 raw.
        assertEquals(1, count(Material.ORANGE_DYE, "welvelio:item", "spice"));
        assertEquals(2, count(Material.ORANGE_DYE, "executableitems:ei-id", "refined_spice"));
        jarvis.refineSpice(paul, permit("prepare_refine", ",\"definitionId\":\"${definitionId}\"", "definitionId", "POL-SPICE-UPGRADE-CONTAMINATE", "npcUuid", smuggler));
        // Contamination uses both refined spice and both scrap, producing 2 polluted.
        assertEquals(0, count(Material.ORANGE_DYE, "executableitems:ei-id", "refined_spice") + count(Material.NETHERITE_SCRAP, null, null));
        assertEquals(2, count(Material.ORANGE_DYE, "executableitems:ei-id", "polluted_refined_spice"));
        assertEquals(List.of("flight_refined", "flight_contaminated"), observed(4));
    }

    @Test void aRefinePermitForAnotherSmugglerOrServerOrPastItsTimeIsRefusedAndAFullInventoryKeepsItsSpice() throws Exception {
        arrive("arrakis", "");
        String smuggler = npc(EntityType.VILLAGER, 2.5, 64, 0.5, "dunecore:smuggler", null).toString();
        String other = npc(EntityType.VILLAGER, 40.5, 64, 0.5, "dunecore:smuggler", null).toString();
        // Changes one permit field per pass: a different smuggler 40 blocks away, another server,
        // and an expiry 1 ms in the past. Each change alone must make the permit fail.
        for (String[] change : new String[][] {{"npcUuid", other}, {"server", "caladan"}, {"expiresAt", String.valueOf(System.currentTimeMillis() - 1)}}) {
            JsonObject refused = permit("prepare_refine", ",\"definitionId\":\"POL-ELYTRA-REFINE\"", "npcUuid", smuggler);
            refused.addProperty(change[0], change[1]);
            assertEquals("Reopen the refiner quest to confirm this turn-in.", assertThrows(IllegalArgumentException.class, () -> jarvis.refineSpice(paul, refused)).getMessage());
        }
        // Fills all 36 storage slots, spice in slot 0 and full dirt stacks elsewhere, so the 2
        // refined spice have no room.
        for (int slot = 0; slot < 36; slot++) paul.getInventory().setItem(slot, slot == 0 ? stack(Material.ORANGE_DYE, 3, ITEM, "spice") : new ItemStack(Material.DIRT, 64));
        assertEquals("Make room for 2 spice before refining.", assertThrows(IllegalArgumentException.class,
                () -> jarvis.refineSpice(paul, permit("prepare_refine", ",\"definitionId\":\"POL-ELYTRA-REFINE\"", "npcUuid", smuggler))).getMessage());
        assertEquals(3, count(Material.ORANGE_DYE, "welvelio:item", "spice"));
        // A refused refine keeps the spice and posts no observation.
        assertTrue(requests("quests").stream().noneMatch(q -> q.get("action").getAsString().equals("observe")));
    }

    @Test void storedReceiptsAreReplayedToTheWebsiteOnJoin() throws Exception {
        long at = 1_700_000_000_000L;
        sql("DELETE FROM dune_exchange_inventory_ops WHERE actor_uuid=?", PAUL);
        String[][] rows = {{"starter-obtain", "2"}, {"starter-parts", "1"}, {"meat-50", "50"}, {"supply_water", "6"}, {"supply_company", "8"}, {"cargo-deliver", "3"}};
        // Columns are id, actor, operation, hash, quantity and time, with each row's time set to
        // `at + i`.
        for (int i = 0; i < rows.length; i++)
            sql("INSERT INTO dune_exchange_inventory_ops VALUES (?,?,?,?,?,?)", UUID.randomUUID().toString(), PAUL, rows[i][0], "0".repeat(64), Long.parseLong(rows[i][1]), at + i);
        start("arrakis", "", "JarvisTranslator", "DuneCore", "SCore", "ExecutableItems");
        answer("quests.observe.json", "{\"ok\":true}");
        server.join("Paul");
        // Only observations are expected, so 4 requests are the whole replay. The extra ticks show
        // nothing more follows.
        List<JsonObject> sent = await("quests", 4);
        server.runTicks(5);
        // Only four of the six rows are sent, and the starter-parts and supply_company rows
        // produce nothing. Server and quantity come from the operation, not from the row:
        // starter-obtain is sent as 1 from caladan although the row holds 2, and supply_water as 1
        // although it holds 6. Only meat keeps its row quantity of 50.
        assertEquals(List.of("starter_acquired caladan 1", "husbandry_meat_50 arrakis 50", "supply_water arrakis 1", "cargo_deliver giedi-prime 1"),
                requests("quests").stream().map(q -> q.get("kind").getAsString() + " " + q.get("server").getAsString() + " " + q.get("quantity").getAsInt()).toList());
        // The first replay keeps its row's stored time rather than the join time.
        assertEquals(at, sent.getFirst().get("occurredAt").getAsLong());
        assertFalse(sent.stream().anyMatch(q -> q.get("kind").getAsString().contains("parts")));
    }
}
