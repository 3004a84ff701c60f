/*
 * Tests JarvisTranslator's crafting, brewing and item jobs by calling the server's events directly
 * with items built by the ExecutableItems plug-in loaded beside it. begin boots the arrakis world
 * with SCore, ExecutableItems and WelvelioGUI and puts Alice there; craft and brew build the
 * inventories and events the server would send and return what the listeners left. Items are told
 * apart by their executableitems:ei-id tag, read through id, and several checks compare the same
 * action on arrakis and in the world named "world".
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface;
import com.ssomar.score.api.executableitems.events.AddItemInPlayerInventoryEvent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;

/** Issue 7: the crafting, brewing and item jobs on the SCore, ExecutableItems and WelvelioGUI stand-ins. */
class CraftingJobsTest extends WebsiteRun {
    /**
     * Set by begin; every test calls begin before using it.
     */
    private Player alice;
    private World arrakis;

    /**
     * start, server, jarvis and dir come from WebsiteRun; Alice stands at the centre of block
     * 0,64,0 in arrakis, the world several jobs require.
     */
    private void begin() throws Exception {
        start("arrakis", "", "JarvisTranslator", "SCore", "ExecutableItems", "WelvelioGUI");
        alice = server.join("Alice");
        arrakis = Bukkit.getWorld("arrakis");
        alice.teleport(new Location(arrakis, 0.5, 64, 0.5));
    }

    /** An item as the ExecutableItems stand-in builds it from its definition file. */
    private static ItemStack ei(String id) {
        // orElseThrow fails the test at once if ExecutableItems does not know the id.
        return ((ExecutableItemsManagerInterface) Bukkit.getPluginManager().getPlugin("ExecutableItems"))
                .getExecutableItem(id).orElseThrow().buildItem(1, Optional.empty(), Optional.empty());
    }

    /** Raw spice as the harvest hands it out: orange dye tagged welvelio:item=spice. */
    private static ItemStack spice() {
        return Bukkit.getItemFactory().createItemStack("orange_dye[custom_data={PublicBukkitValues:{\"welvelio:item\":\"spice\"}}]");
    }

    /**
     * Returns null both for an empty slot and for an item without meta, so callers can compare
     * against an expected id without a null check.
     */
    private static String id(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey("executableitems", "ei-id"), PersistentDataType.STRING);
    }

    private static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    /** Alice crafts in her own grid in this world: the server shows the recipe's result, then asks the plug-ins. */
    private ItemStack craft(Recipe recipe, World world, ItemStack... grid) {
        // Alice is moved first because the recipe checks depend on the world she crafts in.
        alice.teleport(new Location(world, 0.5, 64, 0.5));
        CraftingInventory table = new CraftingInventory(alice, null, 9);
        table.setMatrix(grid);
        // The recipe's own result is placed before the event, so a null return means a listener
        // cleared it and a non-null one means the craft was allowed or rewritten.
        table.setResult(recipe.getResult());
        server.call(new PrepareItemCraftEvent(table, new InventoryView(table, alice.getInventory(), alice, "Crafting"), recipe));
        return table.getResult();
    }

    /**
     * The bottles fill the stand from slot 0 with raw spice as the ingredient; the event gets
     * clones of them, so listener edits show in getResults and not in the stand.
     */
    private BrewEvent brew(World world, ItemStack... bottles) {
        BrewerInventory stand = new BrewerInventory(null);
        for (int i = 0; i < bottles.length; i++) stand.setItem(i, bottles[i]);
        stand.setIngredient(spice());
        return server.call(new BrewEvent(world.getBlockAt(0, 64, 0), stand, new ArrayList<>(Arrays.stream(bottles).map(ItemStack::clone).toList())));
    }

    @Test
    void survivalFoodRecipesAndTheirGuards() throws Exception {
        begin();
        SmokingRecipe smoker = (SmokingRecipe) Bukkit.getRecipe(new NamespacedKey("welvelio", "jerboa_cooked_meat"));
        // The smoker recipe's result already carries the ExecutableItems id of the cooked meat.
        assertEquals("jerboa_cooked_meat", id(smoker.getResult()));
        ItemStack meat = ei("jerboa_raw_meat");
        // Only after markCreatedItem tags the raw meat does the smoker's input choice accept it.
        jarvis.markCreatedItem(meat);
        assertTrue(smoker.getInputChoice().test(meat));
        Recipe vials = Bukkit.getRecipe(new NamespacedKey("welvelio", "imported_water_vials"));
        ItemStack imported = new ItemStack(Material.WATER_BUCKET);
        // The bucket is tagged as created on caladan; on arrakis it yields six jerboa water vials,
        // while the same bucket in "world" or an untagged bucket yields nothing.
        ItemOrigin.created(imported, "caladan");
        ItemStack made = craft(vials, arrakis, imported);
        assertEquals("jerboa_water_vial", id(made));
        assertEquals(6, made.getAmount());
        assertNull(craft(vials, Bukkit.getWorld("world"), imported));
        assertNull(craft(vials, arrakis, new ItemStack(Material.WATER_BUCKET)));
        // The recipe is built under the executablecrafting namespace with plain orange dye as its
        // ingredient: untagged dye is refused, dye tagged as spice is allowed.
        ShapelessRecipe paste = new ShapelessRecipe(new NamespacedKey("executablecrafting", "spice_paste"), new ItemStack(Material.BREAD));
        paste.addIngredient(Material.ORANGE_DYE);
        assertNull(craft(paste, arrakis, new ItemStack(Material.ORANGE_DYE)));
        assertNotNull(craft(paste, arrakis, spice()));
    }

    @Test
    void spiceBrewsOnlyOnArrakis() throws Exception {
        begin();
        ItemStack potion = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) potion.getItemMeta();
        meta.setBasePotionType(PotionType.STRONG_SWIFTNESS);
        potion.setItemMeta(meta);
        ItemOrigin.created(potion, "caladan");
        // The same brew is cancelled in "world" and allowed on arrakis.
        assertTrue(brew(Bukkit.getWorld("world"), ei("blood_vial"), potion).isCancelled());
        BrewEvent brew = brew(arrakis, ei("blood_vial"), potion);
        assertFalse(brew.isCancelled());
        ItemStack vial = brew.getResults().get(0);
        // The first result may be empty, a jerboa water vial or water of life, and the test
        // accepts any of the three.
        assertTrue(Set.of("", "jerboa_water_vial", "water_of_life").contains(vial.isEmpty() ? "" : id(vial)));
        // Amplifier 1 (level 2) times 1.25 rounds to level 3.
        PotionMeta boosted = (PotionMeta) brew.getResults().get(1).getItemMeta();
        assertEquals(2, boosted.getAllEffects().getFirst().getAmplifier());
        assertEquals("Potion of Swiftness", plain(boosted.displayName()));
        // Water of life runs one tick after it is consumed; Alice either dies or ends with 30
        // absorption and Strength at amplifier 4 (level 5).
        server.call(new PlayerItemConsumeEvent(alice, ei("water_of_life")));
        server.runTicks(1);
        assertTrue(alice.isDead() || alice.getAbsorptionAmount() == 30
                && alice.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier() == 4);
    }

    @Test
    void spiceBlocksKeepTheirKind() throws Exception {
        begin();
        Recipe recipe = Bukkit.getRecipe(new NamespacedKey("welvelio", "spice_block"));
        // The vanilla dried kelp block recipe is gone, so dried kelp blocks only come from the
        // spice recipes.
        assertNull(Bukkit.getRecipe(NamespacedKey.minecraft("dried_kelp_block")));
        ItemStack[] nine = new ItemStack[9];
        Arrays.fill(nine, ei("smuggled_spice"));
        ItemStack block = craft(recipe, arrakis, nine);
        assertEquals("smuggled_spice_block", id(block));
        // One raw spice in the centre slot, index 4, among eight smuggled spice makes the grid
        // mixed, and the craft is refused.
        nine[4] = spice();
        assertNull(craft(recipe, arrakis, nine));
        // Compressing raw spice gives the plain spice_block kind, not the smuggled one.
        assertEquals("spice_block", id(jarvis.compressedSpice(spice())));
        Block placed = arrakis.getBlockAt(3, 64, 3);
        placed.setType(Material.DRIED_KELP_BLOCK);
        // The placed block remembers the smuggled kind: pushing it with a piston is cancelled, and
        // its vanilla dried kelp drop is rewritten to smuggled_spice_block.
        server.call(new BlockPlaceEvent(placed, block));
        assertTrue(server.call(new BlockPistonExtendEvent(arrakis.getBlockAt(2, 64, 3), List.of(placed))).isCancelled());
        Item drop = arrakis.dropItem(placed.getLocation(), new ItemStack(Material.DRIED_KELP_BLOCK));
        server.call(new BlockDropItemEvent(placed, placed.getState(), new ArrayList<>(List.of(drop))));
        assertEquals("smuggled_spice_block", id(drop.getItemStack()));
    }

    @Test
    void elytraOnlyOnArrakisWithPollutedSpice() throws Exception {
        begin();
        Recipe elytra = Bukkit.getRecipe(new NamespacedKey("welvelio", "elytra"));
        ItemStack n = new ItemStack(Material.NETHERITE_INGOT), m = new ItemStack(Material.PHANTOM_MEMBRANE),
                i = new ItemStack(Material.IRON_INGOT), polluted = ei("polluted_refined_spice");
        // Grid slots run row by row, so polluted refined spice sits in slots 6 and 8, the bottom
        // corners.
        ItemStack[] grid = {n, m, n, i, new ItemStack(Material.DIAMOND), i, polluted, m, polluted};
        assertNull(craft(elytra, Bukkit.getWorld("world"), grid));
        assertEquals("dr_s1_elytra_crafted_v2", id(craft(elytra, arrakis, grid)));
        // One corner of ordinary refined spice is enough to refuse the craft.
        grid[8] = ei("refined_spice");
        assertNull(craft(elytra, arrakis, grid));
    }

    @Test
    void weirdingModuleIsThrownOncePerCooldownAndHurts() throws Exception {
        begin();
        // Three weirding modules in slot 0 are clicked twice in a row; both clicks deny vanilla
        // use of the item, but the cooldown lets only the first one throw, so two remain.
        ItemStack modules = ei("jerboa_egg");
        modules.setAmount(3);
        alice.getInventory().setItem(0, modules);
        for (int click = 0; click < 2; click++) {
            PlayerInteractEvent use = server.call(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR, alice.getInventory().getItemInMainHand(), null));
            assertEquals(Event.Result.DENY, use.useItemInHand());
        }
        assertEquals(2, alice.getInventory().getItemInMainHand().getAmount());
        // The thrown module is an egg entity in arrakis; it never hatches, and hitting a cow takes
        // exactly 8 from its health.
        Egg egg = arrakis.getEntitiesByClass(Egg.class).iterator().next();
        assertFalse(server.call(new PlayerEggThrowEvent(alice, egg, true)).isHatching());
        LivingEntity cow = (LivingEntity) arrakis.spawnEntity(new Location(arrakis, 2, 64, 2), EntityType.COW);
        double health = cow.getHealth();
        server.call(new ProjectileHitEvent(egg, cow));
        assertEquals(health - 8, cow.getHealth());
    }

    @Test
    void codexMenuItemAndItsInventoryEvent() throws Exception {
        begin();
        ItemStack codex = jarvis.menuItem(alice);
        assertEquals("dr_imperial_codex", id(codex));
        // The codex also carries welvelio:item set to menu_opener next to its ExecutableItems id.
        assertEquals("menu_opener", codex.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("welvelio", "item"), PersistentDataType.STRING));
        List<Integer> slots = new ArrayList<>();
        // The listener records each slot reported by AddItemInPlayerInventoryEvent, so the
        // assertion shows that announceItemInventory fires that event once with slot 4.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void added(AddItemInPlayerInventoryEvent event) { slots.add(event.getSlot()); }
        }, jarvis);
        jarvis.announceItemInventory(alice, codex, 4);
        assertEquals(List.of(4), slots);
    }

    @Test
    void stillsuitLoreGetsPanelsOnlyAfterTheGuiPackLoaded() throws Exception {
        begin();
        // The helmet carries only its ExecutableItems id; the held-item event and one tick later
        // rebuild its name and lore.
        alice.getInventory().setItem(5, Bukkit.getItemFactory().createItemStack(
                "netherite_helmet[custom_data={PublicBukkitValues:{\"executableitems:ei-id\":\"dr_s1_rare_mk7_helmet\"}}]"));
        server.call(new PlayerItemHeldEvent(alice));
        server.runTicks(1);
        ItemMeta plainMeta = alice.getInventory().getItem(5).getItemMeta();
        assertEquals("Imperial Helmet", plain(plainMeta.displayName()));
        assertEquals(List.of("", "RARE | MK VII", "S1 | STILLSUIT EQUIPMENT"), plainMeta.lore().subList(0, 3).stream().map(CraftingJobsTest::plain).toList());
        // Before any GUI pack has loaded the helmet has no tooltip style.
        assertNull(plainMeta.getTooltipStyle());
        UUID pack = UUID.randomUUID();
        // gui-pack.yml names the pack id that counts as the GUI pack; a load report for a random
        // id leaves the helmet unchanged.
        Files.createDirectories(dir.resolve("arrakis/plugins/WelvelioGUI"));
        Files.writeString(dir.resolve("arrakis/plugins/WelvelioGUI/gui-pack.yml"), "id: " + pack + "\n");
        server.call(new PlayerResourcePackStatusEvent(alice, UUID.randomUUID(), PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED));
        server.runTicks(1);
        assertNull(alice.getInventory().getItem(5).getItemMeta().getTooltipStyle());
        // Only a successful load of the configured pack sets the quality tooltip style, here
        // welvelio:quality/rare, on the next tick.
        server.call(new PlayerResourcePackStatusEvent(alice, pack, PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED));
        server.runTicks(1);
        ItemMeta panels = alice.getInventory().getItem(5).getItemMeta();
        assertEquals(NamespacedKey.fromString("welvelio:quality/rare"), panels.getTooltipStyle());
        // Quality rare (2) and kind 0 open the name with glyph U+E910.
        assertTrue(plain(panels.displayName()).startsWith("\uE910"));
    }
}
