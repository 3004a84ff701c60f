/*
 * Checks that play events and direct calls into the plug-in become observe requests on the
 * website's quests call. Each test starts a world through `arrival`, then triggers furnace
 * extracts, frame breaks, pickups or smoker clicks, or calls jarvis record methods, and reads the
 * requests with `await` and `requests`. `item` builds stacks tagged with an ExecutableItems id
 * and, optionally, a collection marker. `marked` shows whether any stored stack still has a
 * marker, which tells the tests whether a collection was accepted. Fauna observations only appear
 * with the FAUNA config line.
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Smoker;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Issue 4: observations made in play reach the website stand-in's log through the quests call. */
class QuestObservationsTest extends WebsiteRun {
    /**
     * ID is the ExecutableItems id key. SOURCE is the collection marker that `item` attaches and
     * `marked` looks for.
     */
    private static final NamespacedKey ID = new NamespacedKey("executableitems", "ei-id"), SOURCE = new NamespacedKey("welvelio", "fauna_collect_source");
    private static final String FAUNA = "fauna-quest-observations-enabled: true\n";

    private Player arrival(String key, String config, String... plugins) throws Exception {
        start(key, config, plugins);
        answer("quests.observe.json", "{\"ok\":true}");
        Player alice = server.join("Alice");
        // Only arrakis gets a fixed position; the other worlds keep Alice where she joined.
        if (key.equals("arrakis")) alice.teleport(new Location(Bukkit.getWorld("arrakis"), 0.5, 64, 0.5));
        return alice;
    }

    private static List<String> kinds(List<JsonObject> sent) { return sent.stream().map(q -> q.get("kind").getAsString()).toList(); }

    private static ItemStack item(Material type, int amount, String id, String marker) {
        ItemStack stack = new ItemStack(type, amount);
        var meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(ID, PersistentDataType.STRING, id);
        // A null marker leaves the stack with its id only.
        if (marker != null) meta.getPersistentDataContainer().set(SOURCE, PersistentDataType.STRING, marker);
        stack.setItemMeta(meta);
        return stack;
    }

    /** What the server does for a pickup: the event, then the stack moves into the inventory. */
    private void pickUp(Player player, Item item) {
        // The listener runs while the stack still belongs to the dropped entity. Adding it to the
        // inventory afterwards lets `marked` see whether the listener removed the marker. Removing
        // the entity stops a second pickup.
        server.call(new EntityPickupItemEvent(player, item, 0));
        player.getInventory().addItem(item.getItemStack());
        item.remove();
    }

    /**
     * Only the storage slots are checked; armour and offhand are not.
     */
    private static boolean marked(Player player) {
        for (ItemStack stack : player.getInventory().getStorageContents())
            if (stack != null && stack.hasItemMeta() && stack.getItemMeta().getPersistentDataContainer().has(SOURCE)) return true;
        return false;
    }

    @Test void ironFromAKaitainFurnaceIsAFlightCredit() throws Exception {
        Player alice = arrival("kaitain", "");
        Block furnace = alice.getWorld().getBlockAt(3, 64, 3);
        // The gold extract must produce nothing, so the only request is the 3 iron.
        server.call(new FurnaceExtractEvent(alice, furnace, Material.GOLD_INGOT, 2));
        server.call(new FurnaceExtractEvent(alice, furnace, Material.IRON_INGOT, 3));
        JsonObject sent = await("quests", 1).getFirst();
        assertEquals("flight_iron", sent.get("kind").getAsString());
        assertEquals(3, sent.get("quantity").getAsInt());
        assertEquals("kaitain", sent.get("server").getAsString());
        assertEquals(alice.getUniqueId().toString(), sent.get("uuid").getAsString());
        // Extra ticks confirm no second request follows, for the gold or as a repeat.
        server.runTicks(5);
        assertEquals(1, requests("quests").size());
    }

    @Test void anEndElytraCountsOnlyFromAFrameNoPlayerPlaced() throws Exception {
        Player alice = arrival("arrakis", "");
        World end = standin.Worlds.load("end", World.Environment.THE_END);
        // The first pass hangs its frame at x 20 through a place event, marking it as
        // player-placed. The second frame, at x 0, has no such event. Each pass fills the frame,
        // has Alice hit it, clears it, then drops an elytra for her to pick up.
        for (boolean placed : new boolean[] {true, false}) {
            Location at = new Location(end, placed ? 20 : 0, 64, 0);
            alice.teleport(at);
            ItemFrame frame = end.spawn(at, ItemFrame.class, f -> { });
            if (placed) server.call(new HangingPlaceEvent(frame));
            frame.setItem(new ItemStack(Material.ELYTRA));
            server.call(new EntityDamageByEntityEvent(alice, frame, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1));
            frame.setItem(null);
            Item drop = end.dropItem(at, new ItemStack(Material.ELYTRA));
            server.runTicks(1);
            pickUp(alice, drop);
            server.runTicks(1);
        }
        List<JsonObject> sent = await("quests", 1);
        server.runTicks(5);
        // Only the unplaced frame's elytra counts, giving one observation in total.
        assertEquals(List.of("flight_elytra_acquired"), kinds(requests("quests")));
        assertEquals("end", sent.getFirst().get("route").getAsString());
    }

    @Test void husbandryProductsAndCollectionsAreReportedAndTakenCollectionsLoseTheirMarkers() throws Exception {
        Player alice = arrival("arrakis", FAUNA);
        Block block = alice.getWorld().getBlockAt(2, 64, 2);
        block.setType(Material.SMOKER);
        Inventory smoker = ((Smoker) block.getState()).getInventory();
        // Slot 2 is the smoker's result slot, so the click takes the cooked jerboa leather.
        smoker.setItem(2, item(Material.LEATHER, 2, "jerboa_leather", null));
        server.call(new InventoryClickEvent(new InventoryView(smoker, alice.getInventory(), alice, "Smoker"), 2));
        alice.getInventory().addItem(smoker.getItem(2));
        smoker.setItem(2, null);
        UUID marker = UUID.randomUUID();
        pickUp(alice, alice.getWorld().dropItem(alice.getLocation(), item(Material.EGG, 3, "chukka_egg", marker.toString())));
        List<JsonObject> sent = await("quests", 2);
        assertEquals(List.of("husbandry_leather", "husbandry_collect_egg"), kinds(sent));
        // The collection's id is the stack's marker, and its quantity is the stack size.
        assertEquals(marker.toString(), sent.get(1).get("id").getAsString());
        assertEquals(3, sent.get(1).get("quantity").getAsInt());
        // An accepted collection strips its marker from the stack.
        assertFalse(marked(alice));
    }

    @Test void aRefusedCollectionKeepsItsMarkers() throws Exception {
        // No answer for quests: the website fails, the sender retries and the outbox fills.
        Player alice = arrival("arrakis", FAUNA);
        java.nio.file.Files.delete(site.resolve("quests.observe.json"));
        // Recording repeats until it returns false, meaning no more collections can be queued.
        while (jarvis.recordHusbandryActivity(alice, "husbandry_collect_hide", UUID.randomUUID(), 1)) { }
        // The sender holds the first one until its next try, 10 seconds on; its place is filled again.
        await("quests", 1);
        // Refills the queue after the first try empties one place, so the pickup below cannot be
        // queued.
        while (jarvis.recordHusbandryActivity(alice, "husbandry_collect_hide", UUID.randomUUID(), 1)) { }
        pickUp(alice, alice.getWorld().dropItem(alice.getLocation(), item(Material.RABBIT_HIDE, 1, "jerboa_hide", UUID.randomUUID().toString())));
        server.runTicks(2);
        // The refused hide keeps its marker.
        assertTrue(marked(alice));
    }

    @Test void withoutTheFaunaFlagNothingIsObserved() throws Exception {
        Player alice = arrival("arrakis", "");
        LivingEntity jerboa = (LivingEntity) alice.getWorld().spawnEntity(alice.getLocation(), EntityType.valueOf("RABBIT"));
        jarvis.recordFaunaActivity(alice, "jerboa", "tame", jerboa);
        pickUp(alice, alice.getWorld().dropItem(alice.getLocation(), item(Material.EGG, 1, "chukka_egg", UUID.randomUUID().toString())));
        // The condition never holds, so this waits out the full limit, giving any late request
        // time to appear.
        server.await(() -> false, 10);
        assertTrue(requests("quests").isEmpty());
        assertTrue(marked(alice));
    }

    @Test void observationCallsOfOtherPluginsReachTheWebsite() throws Exception {
        Player alice = arrival("arrakis", FAUNA);
        World arrakis = alice.getWorld();
        // Spawns stilgar through the console as another plug-in would, with the smuggler placed 2
        // blocks to the other side.
        server.console("spawn villager arrakis 2 64 0 welvelio:quest_character=stilgar");
        arrakis.spawnEntity(new Location(arrakis, -2, 64, 0), EntityType.VILLAGER).getPersistentDataContainer()
                .set(new NamespacedKey("dunecore", "smuggler"), PersistentDataType.BYTE, (byte) 1);
        // No duncan_idaho contact is nearby, so the introduction fails.
        assertThrows(IllegalArgumentException.class, () -> jarvis.houseMentorIntroduction(alice, "duncan_idaho"));
        jarvis.houseMentorIntroduction(alice, "stilgar");
        jarvis.smugglerIntroduction(alice);
        jarvis.recordSmugglerDelivery(alice, UUID.randomUUID(), "spice", 12, 850, true, UUID.randomUUID(), UUID.randomUUID(), 1_700_000_000_000L);
        UUID bounty = UUID.randomUUID();
        jarvis.recordBountyActivity(alice, "bounty_claimed", bounty, 1_700_000_000_000L);
        jarvis.recordFaunaActivity(alice, "jerboa", "tame", (LivingEntity) arrakis.spawnEntity(alice.getLocation(), EntityType.valueOf("RABBIT")));
        assertTrue(jarvis.recordHusbandryActivity(alice, "husbandry_collect_egg", UUID.randomUUID(), 4));
        // A quantity of 65 is refused and returns false, so only the call with 4 is sent.
        assertFalse(jarvis.recordHusbandryActivity(alice, "husbandry_collect_egg", UUID.randomUUID(), 65));
        jarvis.citizenIntroduction(alice);
        List<JsonObject> sent = await("quests", 7);
        assertEquals(List.of("house_mentor_introduction", "smuggler_introduction", "smuggler_delivery", "bounty_claimed", "fauna", "husbandry_collect_egg", "citizen_introduction"), kinds(sent));
        assertEquals("stilgar", sent.get(0).get("role").getAsString());
        // The bounty keeps the time passed by its caller.
        assertEquals(1_700_000_000_000L, sent.get(3).get("occurredAt").getAsLong());
    }

    @Test void receiptsReplayedOnJoinKeepTheirFirstIdAndTime() throws Exception {
        String player = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
        UUID paid = UUID.randomUUID(), refined = UUID.randomUUID();
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dune", "dune", "dune")) {
            // Clears Alice's rows, then inserts two: a flight payment with a fixed time and a
            // refine one second old.
            db.createStatement().executeUpdate("DELETE FROM dune_exchange_inventory_ops WHERE actor_uuid='" + player + "'");
            var insert = db.prepareStatement("INSERT INTO dune_exchange_inventory_ops VALUES (?,?,?,?,?,?)");
            for (Object[] row : new Object[][] {{paid, "flight-paid", 2L, 1_700_000_000_000L}, {refined, "refine", 1L, System.currentTimeMillis() - 1000}}) {
                insert.setString(1, row[0].toString()); insert.setString(2, player); insert.setString(3, (String) row[1]);
                insert.setString(4, "0".repeat(64)); insert.setLong(5, (Long) row[2]); insert.setLong(6, (Long) row[3]);
                insert.executeUpdate();
            }
            // Only two plug-ins are loaded here.
            Player alice = arrival("arrakis", "", "JarvisTranslator", "DuneCore");
            await("quests", 2);
            // Quitting and rejoining replays the same receipts a second time.
            server.quit(alice, null);
            alice = server.join("Alice");
            alice.teleport(new Location(Bukkit.getWorld("arrakis"), 0.5, 64, 0.5));
            List<JsonObject> sent = await("quests", 4);
            assertEquals(List.of("flight_elytra_paid", "flight_contaminated", "flight_elytra_paid", "flight_contaminated"), kinds(sent));
            // Each replay is identical JSON, so the id and time stay those of the stored row.
            assertEquals(sent.get(0), sent.get(2));
            assertEquals(sent.get(1), sent.get(3));
            assertEquals(paid.toString(), sent.get(0).get("id").getAsString());
            // The paid receipt is reported from caladan although Alice is on arrakis.
            assertEquals("caladan", sent.get(0).get("server").getAsString());
            assertEquals(1_700_000_000_000L, sent.get(0).get("occurredAt").getAsLong());
        }
    }
}
