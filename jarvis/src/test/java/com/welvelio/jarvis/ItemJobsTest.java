package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Issue 8: refits drawn by RefitItemArtwork, the metadata stamp, design previews and lore cards. */
class ItemJobsTest extends WebsiteRun {
    /**
     * ExecutableItems id key; asserts read it to see which item template an item is bound to after
     * a refit or stamp.
     */
    private static final NamespacedKey EI = new NamespacedKey("executableitems", "ei-id");

    /**
     * Flattens a component to its text so colour and style never affect an equality check.
     */
    private static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    /**
     * Reads every lore line as plain text; callers use it only on items they expect to carry lore.
     */
    private static List<String> lore(ItemStack item) { return item.getItemMeta().lore().stream().map(ItemJobsTest::plain).toList(); }

    /**
     * Returns null when the key is absent, which lets asserts compare missing tags with
     * assertNull.
     */
    private static String tag(ItemStack item, NamespacedKey key) {
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * Puts the player at a block centre in arrakis, the world whose name later shows up in origin
     * tags and origin lore lines.
     */
    private Player arrive(String name) throws Exception {
        Player player = server.join(name);
        player.teleport(new Location(Bukkit.getWorld("arrakis"), 0.5, 64, 0.5));
        return player;
    }

    /** A refit permit as the website gives it for this snapshot: one mark and one revision up, netherite sword. */
    private JsonObject refitPermit(Player player, UUID quartermaster, JsonObject snapshot, String instance) throws Exception {
        // The output mark is one above the snapshot's mark, while the revision read here is the
        // current one; the original is consumed at this revision and the output gets revision + 1,
        // so a snapshot at revision 1 yields the "Refit revision 2" line checked later.
        int mark = snapshot.get("equipmentMark").getAsInt() + 1, revision = snapshot.get("revision").getAsInt();
        // Quality is derived from the new mark through CraftingGrades, and the same instanceId
        // names both the output and the consumed original, with one dr_mark_upgrade template also
        // consumed.
        JsonObject input = JsonParser.parseString("{\"action\":\"prepare_refit\",\"requestId\":\"" + UUID.randomUUID() + "\",\"npcUuid\":\"" + quartermaster
                + "\",\"plan\":{\"policy\":\"organisation-refit-v1\",\"output\":{\"amount\":1,\"equipmentMark\":" + mark + ",\"revision\":" + (revision + 1)
                + ",\"quality\":\"" + CraftingGrades.quality(mark) + "\",\"kind\":\"sword\",\"material\":\"netherite_sword\",\"enchantments\":{\"sharpness\":2},\"instanceId\":\""
                + instance + "\",\"organisationGear\":{\"organisation\":\"House Atreides\",\"insignia\":{\"colour\":\"green\"}}},\"consume\":{\"original\":{\"instanceId\":\""
                + instance + "\",\"revision\":" + revision + ",\"amount\":1},\"templates\":[{\"id\":\"dr_mark_upgrade\",\"amount\":1}]}}}").getAsJsonObject();
        // The snapshot goes in unchanged so the website reply can echo it through its ${snapshot}
        // slot.
        input.add("snapshot", snapshot);
        return jarvis.requestQuests(player.getUniqueId(), input);
    }

    @Test
    void refitReplacesTheHeldItemOnceAMinute() throws Exception {
        // Removes earlier refit rows for Carol's offline-form UUID so a refit recorded by a
        // previous run cannot trigger the one-minute wait checked at the end.
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dune", "dune", "dune")) {
            db.createStatement().executeUpdate("DELETE FROM dune_exchange_inventory_ops WHERE kind='refit' AND actor_uuid='" + UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes()) + "'");
        }
        // SCore and ExecutableItems are loaded so the dr_mark_upgrade template item can be built
        // and consumed.
        start("arrakis", "", "JarvisTranslator", "DuneCore", "SCore", "ExecutableItems");
        // The reply echoes the request's snapshot and plan and carries a fixed expiresAt, so the
        // permit describes exactly what refitPermit asked for.
        answer("quests.prepare_refit.json", "{\"ok\":true,\"allowed\":true,\"action\":\"prepare_refit\",\"playerUuid\":\"${uuid}\",\"requestId\":\"${requestId}\","
                + "\"expiresAt\":4102444800000,\"server\":\"${server}\",\"npcUuid\":\"${npcUuid}\",\"snapshot\":${snapshot},\"plan\":${plan}}");
        Player carol = arrive("Carol");
        World arrakis = carol.getWorld();
        // A villager carrying the welvelio:quartermaster byte serves as the NPC whose UUID goes
        // into the permit.
        var quartermaster = arrakis.spawnEntity(new Location(arrakis, 2, 64, 0), EntityType.VILLAGER);
        quartermaster.getPersistentDataContainer().set(new NamespacedKey("welvelio", "quartermaster"), PersistentDataType.BYTE, (byte) 1);
        // The starting sword is half worn (125 damage), named, given one custom lore line between
        // framework lines, and has sharpness 1, so each of these can be checked after the refit.
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        ItemMeta meta = sword.getItemMeta();
        ((Damageable) meta).setDamage(125);
        meta.displayName(Component.text("Duncan's Blade"));
        meta.lore(List.of(Component.text("S1 | WEAPON"), Component.empty(), Component.text("Carried from Caladan.", NamedTextColor.AQUA), Component.empty()));
        meta.addEnchant(Registry.ENCHANTMENT.get(NamespacedKey.minecraft("sharpness")), 1, true);
        sword.setItemMeta(meta);
        // Slot 0 is the held slot for a newly joined player, and the refit reads and replaces it.
        carol.getInventory().setItem(0, sword);
        carol.getInventory().setItem(9, ((ExecutableItemsManagerInterface) Bukkit.getPluginManager().getPlugin("ExecutableItems"))
                .getExecutableItem("dr_mark_upgrade").orElseThrow().buildItem(1, Optional.empty(), Optional.empty()));
        JsonObject snapshot = jarvis.refitSnapshot(carol);
        assertEquals("sword", snapshot.get("kind").getAsString());
        // Instance ids take the form of a UUID followed by ":1", and the refit must copy this
        // value into the item's instance tag.
        String instance = UUID.randomUUID() + ":1";
        JsonObject permit = refitPermit(carol, quartermaster.getUniqueId(), snapshot, instance);
        assertTrue(jarvis.refitEquipment(carol, permit));

        // Every assertion from here reads the refitted stack in slot 0.
        ItemStack after = carol.getInventory().getItem(0);
        assertEquals(Material.NETHERITE_SWORD, after.getType());
        // 125 of 250 taken to a maximum of 2031 rounds up to 1016.
        assertEquals(1016, ((Damageable) after.getItemMeta()).getDamage());
        // The template id is rebuilt from the new mark, so mark 3 would give dr_s1_sword_mk3.
        assertEquals("dr_s1_sword_mk" + (snapshot.get("equipmentMark").getAsInt() + 1), tag(after, EI));
        assertEquals(2, after.getItemMeta().getEnchants().get(Registry.ENCHANTMENT.get(NamespacedKey.minecraft("sharpness"))));
        assertEquals(instance, tag(after, EquipmentRefits.INSTANCE));
        // The custom name and the custom lore line survive while the organisation line is added
        // and the footer carries the new revision.
        assertTrue(plain(after.getItemMeta().displayName()).contains("Duncan's Blade"));
        List<String> lore = lore(after);
        assertTrue(lore.contains("Carried from Caladan.") && lore.contains("Organisation › House Atreides"));
        assertEquals("J.A.R.V.I.S. | Refit revision 2", lore.getLast());
        // The tooltip style follows the plan's quality, here common.
        assertEquals(NamespacedKey.fromString("welvelio:quality/common"), after.getItemMeta().getTooltipStyle());
        assertNull(carol.getInventory().getItem(9));

        // An immediate second refit on the same instance is refused by the one-minute rule before
        // anything else is checked.
        JsonObject next = refitPermit(carol, quartermaster.getUniqueId(), jarvis.refitSnapshot(carol), instance);
        assertEquals("Wait one minute between refits.", assertThrows(IllegalArgumentException.class, () -> jarvis.refitEquipment(carol, next)).getMessage());
        // Even with the held item swapped for a plain netherite sword, the same permit still
        // throws, though its message is not checked here.
        carol.getInventory().setItem(0, new ItemStack(Material.NETHERITE_SWORD));
        assertThrows(IllegalArgumentException.class, () -> jarvis.refitEquipment(carol, next));
    }

    @Test
    void refittedItemsAreRedrawnFromTheirTagsByTheLoreStyle() throws Exception {
        // No plugins beyond the defaults, so the redraw works from persistent tags alone.
        start("arrakis", "");
        Player eve = arrive("Eve");
        ItemStack item = new ItemStack(Material.NETHERITE_BOOTS);
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // The tags hold the quality, mark, class, organisation office JSON, title, story as
        // component JSON and an integer revision, which the redraw turns into name and lore.
        data.set(EI, PersistentDataType.STRING, "dr_s1_rare_mk7_boots");
        data.set(ItemMetadataOverlay.QUALITY, PersistentDataType.STRING, "rare");
        data.set(ItemMetadataOverlay.MARK, PersistentDataType.STRING, "7");
        data.set(ItemMetadataOverlay.CLASS, PersistentDataType.STRING, "equipment");
        data.set(EquipmentRefits.ORG, PersistentDataType.STRING, "{\"office\":\"Quartermaster\"}");
        data.set(EquipmentRefits.TITLE, PersistentDataType.STRING, "Sand Walkers");
        data.set(EquipmentRefits.STORY, PersistentDataType.STRING, "[{\"text\":\"Worn at Sietch Tabr.\",\"color\":\"#C8A060\",\"bold\":false,\"italic\":true}]");
        data.set(EquipmentRefits.REVISION, PersistentDataType.INTEGER, 3);
        item.setItemMeta(meta);
        // The clone starts with the same tags, and only its grade and policy change below.
        ItemStack odd = item.clone();
        ItemMeta oddMeta = odd.getItemMeta();
        // An earlier stamp's legendary grade at mark 7 fits no quality band, so the drawing leaves this one alone.
        oddMeta.getPersistentDataContainer().set(EI, PersistentDataType.STRING, "dr_s1_legendary_mk7_boots");
        oddMeta.getPersistentDataContainer().set(ItemMetadataOverlay.QUALITY, PersistentDataType.STRING, "legendary");
        oddMeta.getPersistentDataContainer().set(ItemMetadataOverlay.POLICY, PersistentDataType.STRING, "s1-item-metadata-v1");
        odd.setItemMeta(oddMeta);
        eve.getInventory().setItem(1, item);
        eve.getInventory().setItem(2, odd);
        // Changing the held slot schedules the redraw, which lands after one tick.
        server.call(new PlayerItemHeldEvent(eve));
        server.runTicks(1);
        ItemStack drawn = eve.getInventory().getItem(1);
        assertEquals("Sand Walkers", plain(drawn.getItemMeta().displayName()));
        // The layout is a blank line, the grade with the mark as a Roman numeral (7 → VII), the
        // class line, then the story, the office line and the enchantment section, with blank
        // separators.
        assertEquals(List.of("", "RARE | MK VII", "S1 | STILLSUIT EQUIPMENT", "", "Worn at Sietch Tabr.", "", "Office › Quartermaster", "", "ENCHANTMENTS", "None"),
                lore(drawn).subList(0, 10));
        assertEquals("J.A.R.V.I.S. | Refit revision 3", lore(drawn).getLast());
        // The redrawn item has no tooltip style, unlike the refitted sword above.
        assertNull(drawn.getItemMeta().getTooltipStyle());
        // The out-of-band copy is left without any lore.
        assertFalse(eve.getInventory().getItem(2).getItemMeta().hasLore());
    }

    @Test
    void itemsAreStampedWhereTheyAppearAndCookingResultsToo() throws Exception {
        start("arrakis", "");
        Player dave = arrive("Dave");
        dave.getInventory().setItem(3, new ItemStack(Material.TRIDENT));
        // A click on slot 3 triggers stamping one tick later.
        server.call(new InventoryClickEvent(dave.getOpenInventory(), 3));
        server.runTicks(1);
        ItemStack trident = dave.getInventory().getItem(3);
        // The trident has no recipe, so its native rarity RARE gives the catalogue's rare tier.
        assertEquals(List.of("rare", "6", "resource"), List.of(tag(trident, ItemMetadataOverlay.QUALITY), tag(trident, ItemMetadataOverlay.MARK), tag(trident, ItemMetadataOverlay.CLASS)));
        assertEquals("RARE | MK VI", lore(trident).getFirst());
        // The smelt result gets an origin line naming the furnace's world in title case.
        FurnaceSmeltEvent smelt = server.call(new FurnaceSmeltEvent(dave.getWorld().getBlockAt(1, 64, 1), new ItemStack(Material.IRON_INGOT)));
        assertEquals("Origin world: Arrakis", lore(smelt.getResult()).getLast());
        // A mutable list, since the event's handlers work on the loot list in place.
        List<ItemStack> loot = new ArrayList<>(List.of(new ItemStack(Material.GOLDEN_APPLE)));
        server.call(new LootGenerateEvent(dave.getWorld(), loot));
        assertEquals("arrakis", tag(loot.getFirst(), ItemOrigin.WORLD));
        // The server's registered cooked beef recipe already yields a stamped result, with common
        // quality and arrakis origin, without any event.
        ItemStack beef = ((CookingRecipe<?>) Bukkit.getRecipe(NamespacedKey.minecraft("cooked_beef"))).getResult();
        assertEquals(List.of("common", "arrakis"), List.of(tag(beef, ItemMetadataOverlay.QUALITY), tag(beef, ItemOrigin.WORLD)));
    }

    @Test
    void previousKitShovelKeepsItsMiningGrade() throws Exception {
        start("arrakis", "");
        // The shovel carries a complete older-policy stamp with a mining-tool class.
        ItemStack shovel = new ItemStack(Material.NETHERITE_SHOVEL);
        ItemMeta meta = shovel.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(ItemMetadataOverlay.QUALITY, PersistentDataType.STRING, "rare");
        data.set(ItemMetadataOverlay.MARK, PersistentDataType.STRING, "7");
        data.set(ItemMetadataOverlay.CLASS, PersistentDataType.STRING, "mining-tool");
        data.set(ItemMetadataOverlay.POLICY, PersistentDataType.STRING, "s1-item-metadata-v1");
        shovel.setItemMeta(meta);
        // Marking adds the welvelio:item kind "shovel" and keeps the existing rare, 7 and
        // mining-tool tags rather than re-grading them.
        jarvis.markCreatedItem(shovel);
        assertEquals(List.of("shovel", "rare", "7", "mining-tool"), List.of(tag(shovel, new NamespacedKey("welvelio", "item")),
                tag(shovel, ItemMetadataOverlay.QUALITY), tag(shovel, ItemMetadataOverlay.MARK), tag(shovel, ItemMetadataOverlay.CLASS)));
    }

    @Test
    void designPreviewIsTaggedAndNeverGetsAnOrigin() throws Exception {
        start("arrakis", "");
        // The preview reply gives a draft design with a name, enchantments and lore, plus the
        // template's material and enchantment ranges.
        answer("item-preview.json", "{\"ok\":true,\"schema\":1,\"playerUuid\":\"${uuid}\",\"state\":\"draft\",\"design\":{\"templateId\":\"dr_s1_uncommon_mk4_chestplate\","
                + "\"quality\":\"uncommon\",\"equipmentMark\":\"4\",\"itemClass\":\"equipment\",\"name\":\"Sietch Vest\",\"trim\":null,\"enchantments\":{\"protection\":2},"
                + "\"lore\":[{\"text\":\"Sewn in Sietch Tabr.\",\"color\":\"#C8A060\",\"bold\":false,\"italic\":true}]},"
                + "\"template\":{\"material\":\"netherite_chestplate\",\"enchantments\":{\"protection\":{\"min\":1,\"max\":3}}}}");
        Player frank = arrive("Frank");
        // The false flag and the count 3 go straight to buildItemPreview and requestItemPreview,
        // and only the preview tag, name and footer are checked.
        ItemStack preview = jarvis.buildItemPreview(frank, jarvis.requestItemPreview(frank.getUniqueId(), UUID.randomUUID(), 3), false);
        assertEquals((byte) 1, preview.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("welvelio", "preview_only"), PersistentDataType.BYTE));
        assertEquals("Sietch Vest", plain(preview.getItemMeta().displayName()));
        assertEquals("PREVIEW · NOT AN ISSUED ITEM", lore(preview).getLast());
        // Marking a preview as created must not give it an origin world, so previews never look
        // issued.
        jarvis.markCreatedItem(preview);
        assertFalse(preview.getItemMeta().getPersistentDataContainer().has(ItemOrigin.WORLD));
    }

    @Test
    void loreCardsGoOnCopiesAndCreatedItemsGetTheirOrigin() throws Exception {
        start("arrakis", "");
        ItemStack paper = new ItemStack(Material.PAPER);
        // The id in the footer is cut to its first 12 characters: "abcdef123456789" becomes
        // "abcdef123456".
        ItemStack ticket = jarvis.formatItemLore(paper, "TICKET", "Guild passage", "Heighliner to Caladan.", Map.of("Route", "Arrakis to Caladan"), null, "abcdef123456789");
        assertEquals("Guild passage", plain(ticket.getItemMeta().displayName()));
        // The title also appears upper-cased as a heading, and each field becomes a "key › value"
        // line.
        assertTrue(lore(ticket).containsAll(List.of("GUILD PASSAGE", "Route › Arrakis to Caladan", "J.A.R.V.I.S. · abcdef123456")));
        // formatItemLore returns a new stack and leaves the input paper without lore.
        assertFalse(paper.getItemMeta().hasLore());
        // SCROLL is rejected as a kind, and for TICKET the Colour field is rejected, each with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> jarvis.formatItemLore(paper, "SCROLL", "x", null, Map.of(), null, null));
        assertThrows(IllegalArgumentException.class, () -> jarvis.formatItemLore(paper, "TICKET", "x", null, Map.of("Colour", "red"), null, null));
        ItemStack bread = new ItemStack(Material.BREAD);
        // A plain created item gets both the origin world and a common quality tag, plus the
        // origin lore line at the end.
        jarvis.markCreatedItem(bread);
        assertEquals(List.of("arrakis", "common"), List.of(tag(bread, ItemOrigin.WORLD), tag(bread, ItemMetadataOverlay.QUALITY)));
        assertEquals("Origin world: Arrakis", lore(bread).getLast());
    }
}
