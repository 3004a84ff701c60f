/*
 * Tests JarvisTranslator's exchange listings, cancellations and deliveries, all-or-nothing spice
 * sales and signed kit grants, with DuneCore loaded and the exchange tables in the shared MariaDB.
 * Before each test the shipped schema is applied, the rows of the three test players are deleted
 * and the arrakis server is started. The website's replies are set up with answer from WebsiteRun,
 * permits come back through requestExchange or requestSpice and are handed to the job methods, and
 * results are checked in the player's inventory, in the tables through count and in the grant
 * result files.
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Exchange, spice sales and kit gifts through DuneCore's transaction on the local MariaDB (stubs/mariadb.sh). */
class ExchangeJobsTest extends WebsiteRun {
    /**
     * LATER is the expiresAt value put in every permit reply.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/dune", LATER = "4102444800000";

    static UUID id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    /** Applies the shipped schema and forgets the rows of this test's players. */
    @BeforeEach void schema() throws Exception {
        // The schema is split on every semicolon, so none of its statements may contain one inside
        // a string or body; blank pieces, such as the one after the last semicolon, are skipped.
        String sql = new String(Objects.requireNonNull(getClass().getResourceAsStream("/exchange-schema.sql")).readAllBytes(), StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection(DB, "dune", "dune")) {
            for (String statement : sql.split(";")) if (!statement.isBlank()) c.createStatement().execute(statement);
            // Rows are deleted by the column that names each player in each table, so other
            // players' rows in the shared database stay.
            for (String name : new String[] {"Trader", "Harvester", "Recruit"}) {
                c.createStatement().execute("DELETE FROM dune_exchange_inventory_ops WHERE actor_uuid='" + id(name) + "'");
                c.createStatement().execute("DELETE FROM dune_exchange_listings WHERE seller='" + id(name) + "'");
                c.createStatement().execute("DELETE FROM dune_exchange_deliveries WHERE buyer_uuid='" + id(name) + "'");
            }
        }
        start("arrakis", "", "JarvisTranslator", "DuneCore");
    }

    static long count(String sql) throws Exception {
        // Returns the first column of the first row, which suits the COUNT(*) queries the tests
        // pass in.
        try (Connection c = DriverManager.getConnection(DB, "dune", "dune"); ResultSet r = c.createStatement().executeQuery(sql)) { r.next(); return r.getLong(1); }
    }

    static ItemStack tagged(Material material, String namespace, String key, String value, int amount) {
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey(namespace, key), PersistentDataType.STRING, value);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Adds up the amounts of every stack of the material in the inventory's contents, skipping
     * empty slots.
     */
    static int held(Player p, Material material) { return Arrays.stream(p.getInventory().getContents()).filter(i -> i != null && i.getType() == material).mapToInt(ItemStack::getAmount).sum(); }

    @Test void exchangeListsCancelsDeliversAndReplays() throws Exception {
        Player trader = server.join("Trader");
        trader.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 10));
        // The replies echo back the player id, request id, amount and price of each request, so
        // the permit matches what the test asked for.
        answer("exchange.prepare_sale.json", "{\"ok\":true,\"allowed\":true,\"action\":\"prepare_sale\",\"schema\":1,\"playerUuid\":\"${uuid}\",\"requestId\":\"${requestId}\",\"amount\":${amount},\"priceMinor\":${priceMinor},\"expiresAt\":" + LATER + "}");
        answer("exchange.prepare_cancel.json", "{\"ok\":true,\"allowed\":true,\"action\":\"prepare_cancel\",\"schema\":1,\"playerUuid\":\"${uuid}\",\"requestId\":\"${requestId}\",\"expiresAt\":" + LATER + "}");
        UUID sale = UUID.randomUUID(), cancel = UUID.randomUUID(), elytra = UUID.randomUUID();
        JsonObject permit = jarvis.requestExchange(trader.getUniqueId(), json("{\"action\":\"prepare_sale\",\"requestId\":\"" + sale + "\",\"amount\":4,\"priceMinor\":1250}"));
        ItemStack diamond = new ItemStack(Material.DIAMOND);
        // Publishing 5 against a permit for 4 throws; publishing 4 returns the listing id, and
        // repeating the same request returns that id again without taking more diamonds, so 10
        // minus 4 leaves 6.
        assertThrows(IllegalArgumentException.class, () -> jarvis.exchangePublish(trader, permit, sale, diamond, 0, 5, 1250));
        long listing = jarvis.exchangePublish(trader, permit, sale, diamond, 0, 4, 1250);
        assertEquals(listing, jarvis.exchangePublish(trader, permit, sale, diamond, 0, 4, 1250));
        assertEquals(6, held(trader, Material.DIAMOND));
        // priceMinor 1250 is stored as the price 12.50, with the server id arrakis as origin.
        assertEquals(1, count("SELECT COUNT(*) FROM dune_exchange_listings WHERE id=" + listing + " AND quantity=4 AND price=12.50 AND origin='arrakis'"));
        JsonObject withdraw = jarvis.requestExchange(trader.getUniqueId(), json("{\"action\":\"prepare_cancel\",\"requestId\":\"" + cancel + "\"}"));
        // The first cancel gives back the 4 listed diamonds and deletes the row; repeating it with
        // the same request id gives back 0.
        assertEquals(4, jarvis.exchangeCancel(trader, withdraw, cancel, listing));
        assertEquals(0, jarvis.exchangeCancel(trader, withdraw, cancel, listing));
        assertEquals(10, held(trader, Material.DIAMOND));
        assertEquals(0, count("SELECT COUNT(*) FROM dune_exchange_listings WHERE id=" + listing));
        // A listing that the website stored in the signed HQ1 form is withdrawn too.
        String body = "HQ1." + Base64.getEncoder().encodeToString(PICKAXE.getBytes(StandardCharsets.UTF_8));
        long hq;
        try (Connection c = DriverManager.getConnection(DB, "dune", "dune"); var q = c.prepareStatement("INSERT INTO dune_exchange_listings(seller,seller_name,origin,category,material,quantity,price,payload,display_name)"
                + " VALUES(?,'Trader','arrakis','misc','NETHERITE_PICKAXE',2,1.00,?,'Pickaxe')", 1)) {
            q.setString(1, trader.getUniqueId().toString()); q.setString(2, body + "." + sign("test-bridge-secret-".repeat(2), body)); q.executeUpdate();
            try (ResultSet keys = q.getGeneratedKeys()) { keys.next(); hq = keys.getLong(1); }
        }
        UUID withdrawHq = UUID.randomUUID();
        JsonObject hqPermit = jarvis.requestExchange(trader.getUniqueId(), json("{\"action\":\"prepare_cancel\",\"requestId\":\"" + withdrawHq + "\"}"));
        // Withdrawing the HQ1 listing gives back its quantity of 2 as two netherite pickaxes.
        assertEquals(2, jarvis.exchangeCancel(trader, hqPermit, withdrawHq, hq));
        assertEquals(2, held(trader, Material.NETHERITE_PICKAXE));
        try (Connection c = DriverManager.getConnection(DB, "dune", "dune"); var q = c.prepareStatement("INSERT INTO dune_exchange_deliveries VALUES(?,?,'queued','ELYTRA',NULL,?,1,?,NULL)")) {
            // The queued delivery stores the hash of "ELYTRA\n" beside the ELYTRA material.
            q.setString(1, elytra.toString()); q.setString(2, trader.getUniqueId().toString()); q.setString(3, ExchangeInventory.hash("ELYTRA\n")); q.setLong(4, System.currentTimeMillis());
            q.executeUpdate();
        }
        // One queued delivery is handed out: the elytra reaches the inventory, the row moves to
        // delivered, and a flight_elytra_paid quest event reaches the website.
        assertEquals(1, jarvis.exchangeDeliver(trader));
        assertEquals(1, held(trader, Material.ELYTRA));
        assertEquals(1, count("SELECT COUNT(*) FROM dune_exchange_deliveries WHERE id='" + elytra + "' AND state='delivered'"));
        assertTrue(await("quests", 1).stream().anyMatch(q -> q.get("kind").getAsString().equals("flight_elytra_paid")));
        // With a null payload the listing icon falls back to the listed material.
        assertEquals(Material.DIAMOND, jarvis.exchangeIcon(json("{\"material\":\"DIAMOND\",\"payload\":null}")).getType());
    }

    @Test void spiceSellsAllOrNothingOnArrakis() throws Exception {
        Player harvester = server.join("Harvester");
        harvester.teleport(new Location(Bukkit.getWorld("arrakis"), 0.5, 64, 0.5));
        harvester.getInventory().setItem(0, tagged(Material.ORANGE_DYE, "welvelio", "item", "spice", 5));
        // Five raw spice plus one spice block count as 14, so a block counts as nine spice.
        harvester.getInventory().setItem(1, tagged(Material.DRIED_KELP_BLOCK, "executableitems", "ei-id", "spice_block", 1));
        assertEquals(14, jarvis.spiceCount(harvester));
        // A permit for 13 does not match the 14 held, so the sale throws and no spice is taken;
        // the permit for 14 sells all of it and records the permit's request id as the single
        // receipt.
        assertThrows(IllegalArgumentException.class, () -> jarvis.sellSpice(harvester, permit(harvester, 13)));
        assertEquals(14, jarvis.spiceCount(harvester));
        JsonObject permit = permit(harvester, 14);
        jarvis.sellSpice(harvester, permit);
        assertEquals(0, jarvis.spiceCount(harvester));
        assertEquals(java.util.List.of(UUID.fromString(permit.get("requestId").getAsString())), jarvis.spiceReceipts(harvester));
    }

    /** A permit from the website stand-in, which signs the sale as the website does. */
    JsonObject permit(Player p, int amount) throws Exception {
        answer("spice.json", "{\"ok\":true,\"allowed\":true,\"action\":\"prepare_spice\",\"playerUuid\":\"${uuid}\",\"requestId\":\"${requestId}\",\"channel\":\"guild\",\"amount\":" + amount
                + ",\"fingerprint\":\"" + ExchangeInventory.hash("spice-sale-v1\n" + p.getUniqueId() + "\nguild\n" + amount) + "\",\"expiresAt\":" + LATER + "}");
        return jarvis.requestSpice(p.getUniqueId(), json("{\"action\":\"prepare_spice\",\"requestId\":\"" + UUID.randomUUID() + "\",\"channel\":\"guild\",\"amount\":" + amount + "}"));
    }

    static final String PICKAXE = "{\"quantity\":1,\"design\":{\"templateId\":\"dr_s1_pickaxe_mk0\",\"quality\":\"common\",\"equipmentMark\":\"0\",\"itemClass\":\"mining-tool\",\"trim\":null,\"enchantments\":{},\"name\":\"Pickaxe\",\"lore\":[]},"
            + "\"template\":{\"material\":\"netherite_pickaxe\",\"enchantments\":{}}}";

    static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Returns the HMAC-SHA256 as lowercase hex.
        return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A kit grant envelope for the player with the given number of pickaxes, signed with the bridge secret (or not). */
    static String grant(UUID request, UUID player, int pickaxes, boolean signed) throws Exception {
        long now = System.currentTimeMillis();
        // The grant was issued a second ago and expires 600000 ms (ten minutes) from now, lists
        // the player as its one recipient and holds that many copies of PICKAXE; an unsigned grant
        // is signed with a different key.
        String payload = Base64.getEncoder().encodeToString(("{\"requestId\":\"" + request + "\",\"action\":\"items.kitset-grant\",\"serverKey\":\"arrakis\",\"issuedAt\":" + (now - 1000) + ",\"expiresAt\":" + (now + 600_000)
                + ",\"recipients\":[{\"uuid\":\"" + player + "\",\"receiptId\":\"" + UUID.randomUUID() + "\"}],\"items\":[" + String.join(",", java.util.Collections.nCopies(pickaxes, PICKAXE)) + "],\"grantFingerprint\":\"" + request + "\",\"kitName\":\"Miner kit\"}").getBytes(StandardCharsets.UTF_8));
        return "{\"schema\":1,\"payload\":\"" + payload + "\",\"signature\":\"" + sign(signed ? "test-bridge-secret-".repeat(2) : "another-secret-".repeat(3), payload) + "\"}";
    }

    void offer(String... grants) throws Exception { answer("kit-grants.json", "{\"ok\":true,\"schema\":1,\"playerUuid\":\"${uuid}\",\"grants\":[" + String.join(",", grants) + "]}"); }

    /**
     * Grant requests are <id>.json files in this folder, and their outcomes <id>.result.json
     * files.
     */
    Path grants() { return dir.resolve("arrakis/plugins/JarvisTranslator/grants"); }

    @Test void kitGiftsAreDeliveredOncePerSignedGrant() throws Exception {
        UUID recruit = id("Recruit"), first = UUID.randomUUID(), forged = UUID.randomUUID(), redeemed = UUID.randomUUID(), closed = UUID.randomUUID();
        // The first signed grant is delivered when Recruit joins, with a chat message and a
        // delivered result file.
        offer(grant(first, recruit, 1, true));
        Player p = server.join("Recruit");
        assertTrue(server.await(() -> p.messages().contains("J.A.R.V.I.S. delivered Miner kit · complimentary stillsuit kit."), 100));
        assertTrue(Files.readString(grants().resolve(first + ".result.json")).contains("\"state\":\"delivered\""));
        // A player running grant-kit is refused; the console may run it, and the second run is
        // marked already-delivered.
        server.console("Recruit: /jarvistranslator grant-kit " + first);
        assertTrue(p.messages().contains("Kit grants are server-console only."));
        server.console("jarvistranslator grant-kit " + first);
        assertTrue(Files.readString(grants().resolve(first + ".result.json")).contains("already-delivered"));
        // The condition is never true, so this waits the full limit of 110 before the next grant
        // is offered.
        server.await(() -> false, 110);
        offer(grant(forged, recruit, 1, false));
        server.console("jarvistranslator refresh-kits");
        await("kit-grants", 2);
        server.runTicks(2);
        // The grant signed with the wrong key is fetched on refresh-kits but never written as a
        // request file.
        assertFalse(Files.exists(grants().resolve(forged + ".json")));
        server.await(() -> false, 110);
        offer(grant(redeemed, recruit, 1, true));
        answer("redeem-item.json", "{\"ok\":true,\"message\":\"Gift key accepted.\"}");
        // A gift key accepted by the website also delivers the waiting grant.
        server.console("Recruit: /redeem ITM-" + "0123456789abcdef".repeat(2));
        assertTrue(server.await(() -> Files.exists(grants().resolve(redeemed + ".result.json")), 100));
        server.await(() -> false, 110);
        offer(grant(closed, recruit, 1, true));
        // Closing the inventory delivers the next grant, so three of the four grants arrive: three
        // pickaxes and three kit-grant rows.
        server.call(new InventoryCloseEvent(p.getOpenInventory()));
        assertTrue(server.await(() -> Files.exists(grants().resolve(closed + ".result.json")), 100));
        assertEquals(3, held(p, Material.NETHERITE_PICKAXE));
        assertEquals(3, count("SELECT COUNT(*) FROM dune_exchange_inventory_ops WHERE kind='kit-grant' AND actor_uuid='" + recruit + "'"));
    }

    @Test void aFailedStepLeavesInventoryAndTablesAsTheyWere() throws Exception {
        Player p = server.join("Recruit");
        // Slots 1 to 35 are full of stone and only slot 0 is empty, so the two non-stacking
        // pickaxes cannot both fit.
        for (int slot = 1; slot < 36; slot++) p.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        UUID full = UUID.randomUUID();
        Files.createDirectories(grants());
        Files.writeString(grants().resolve(full + ".json"), grant(full, p.getUniqueId(), 2, true));
        server.console("jarvistranslator grant-kit " + full);
        // The grant fails as a whole: no pickaxe is given, all 35 × 64 = 2240 stone stays, and no
        // inventory operation row is left.
        assertTrue(Files.readString(grants().resolve(full + ".result.json")).contains("Inventory changed. The item transaction was rolled back."));
        assertEquals(0, held(p, Material.NETHERITE_PICKAXE));
        assertEquals(35 * 64, held(p, Material.STONE));
        assertEquals(0, count("SELECT COUNT(*) FROM dune_exchange_inventory_ops WHERE actor_uuid='" + p.getUniqueId() + "'"));
    }
}
