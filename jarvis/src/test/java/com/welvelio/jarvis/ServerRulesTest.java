/*
 * Checks the rules the plugin applies to a whole server after start: the listed plugins enable and
 * shut down with it, bracketed legacy broadcasts are dropped, faction and town commands that
 * change state are refused, fire spread and water source conversion are off in every world, Nether
 * and End portals work on only one world key each, and woodcutting recipes register only when
 * wood_cutting is present. Each test calls the inherited start with a world key, drives the server
 * through join, console commands or direct event calls, and then reads back messages, worlds,
 * recipes or cancellation.
 */
package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.StonecuttingRecipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The server rules of issue 2: enable and stop, legacy notices, native commands, world rules, portals, woodcutting. */
class ServerRulesTest extends WebsiteRun {
    /**
     * Exact refusal text. The command test looks for this whole line among the new messages, so
     * any change to the wording must be made here too.
     */
    static final String REFUSAL = "Use your WelveLio organisation menu or website for this action. J.A.R.V.I.S. validates the organisation key.";

    /**
     * Starts the server with nine plugins by name and checks that each one is enabled. It then
     * stops the server and expects jarvis to report itself disabled.
     */
    @Test void enablesWithItsStandInsOnArrakisAndStopDisables() throws IOException {
        String[] plugins = {"JarvisTranslator", "DuneCore", "SCore", "ExecutableItems", "WelvelioGUI", "MedievalFactions", "Towny", "WorldGuard", "wood_cutting"};
        start("arrakis", "", plugins);
        for (String name : plugins) assertTrue(server.getPluginManager().isPluginEnabled(name), name);
        server.stop();
        assertFalse(jarvis.isEnabled());
    }

    @Test void legacyNoticesAreNotBroadcast() throws IOException {
        start("arrakis", "");
        Player alice = server.join("Alice");
        int seen = alice.messages().size();
        // Only the last notice has no bracketed tag. The other three carry a tag that is bare,
        // placed after legacy § colour codes, or placed after a leading space, and all three must
        // be swallowed.
        for (String notice : List.of("[Koopkring] Market opens", "§6§l[Arrakis] Spice harvest", "§e [Vaerkring] Convoy leaves", "Welcome to Arrakis"))
            Bukkit.broadcastMessage(notice);
        // Slicing from the count taken before broadcasting leaves out the join messages, so the
        // player must have received exactly the one untagged line.
        assertEquals(List.of("Welcome to Arrakis"), alice.messages().subList(seen, alice.messages().size()));
    }

    @Test void factionAndTownWritesAreRefused() throws IOException {
        start("arrakis", "");
        Player alice = server.join("Alice");
        // true marks a command that must be refused. The same root can go either way: /f power
        // with a player name is refused, while bare /f power passes. The namespaced /towny:town
        // claim is caught just like /town claim.
        Map.of("/f create x", true, "/town claim", true, "/towny:town claim", true, "/f power Bob", true,
                "/t info", false, "/f power", false, "/nation list", false).forEach((command, refused) -> {
            // Map.of has no fixed iteration order, so each command counts only the messages that
            // arrived after it. This keeps the checks independent of each other.
            int seen = alice.messages().size();
            server.console("Alice: " + command);
            assertEquals(refused, alice.messages().subList(seen, alice.messages().size()).contains(REFUSAL), command);
        });
    }

    @Test void fireTickAndWaterSourceConversionAreOffInEveryWorld() throws IOException {
        start("arrakis", "");
        // Creates a world after start, so the check below also covers worlds that did not exist
        // when the plugin was enabled.
        server.console("world caladan normal");
        // Expected order: the default world, then the key world, then the world just created.
        assertEquals(List.of("world", "arrakis", "caladan"), server.getWorlds().stream().map(World::getName).toList());
        for (World world : server.getWorlds()) {
            assertFalse(world.getGameRuleValue(GameRule.DO_FIRE_TICK), world.getName());
            assertFalse(world.getGameRuleValue(GameRule.WATER_SOURCE_CONVERSION), world.getName());
        }
    }

    /** Players, entities and portal creation follow the same rule: the Nether on giedi-prime, the End on sigma-draconis-iv. */
    @ParameterizedTest @CsvSource({"arrakis, false, false", "giedi_prime, true, false", "sigma_draconis_iv, false, true"})
    void portalsWorkOnlyOnTheirHomeworlds(String key, boolean nether, boolean end) throws IOException {
        start(key, "");
        Player alice = server.join("Alice");
        // On giedi_prime the player moves to world_nether and gets no refusal. On the other keys
        // the player stays in world and receives the Harkonnen refusal.
        server.console("portal Alice nether");
        assertEquals(nether ? "world_nether" : "world", alice.getWorld().getName());
        assertEquals(!nether, alice.messages().contains("Nether portals only function on the Harkonnen homeworld."));
        server.console("portal Alice end");
        // Worked case for giedi_prime: the End is refused, so the player remains in world_nether
        // from the previous step. On sigma_draconis_iv the player moves from world to
        // world_the_end.
        assertEquals(end ? "world_the_end" : nether ? "world_nether" : "world", alice.getWorld().getName());
        assertEquals(!end, alice.messages().contains("End portals only function on the Ordos homeworld."));
        World home = server.getWorld(key), hell = server.getWorld("world_nether"), theEnd = server.getWorld("world_the_end");
        Entity pig = home.spawnEntity(new Location(home, 0, 64, 0), EntityType.PIG);
        // A pig in the key world heading for each destination is cancelled exactly when the
        // player's own move there was refused.
        assertEquals(!nether, server.call(new EntityPortalEvent(pig, pig.getLocation(), new Location(hell, 0, 64, 0))).isCancelled());
        assertEquals(!end, server.call(new EntityPortalEvent(pig, pig.getLocation(), new Location(theEnd, 0, 64, 0))).isCancelled());
        // Lighting a Nether portal in the key world and forming the End platform in world_the_end
        // are both cancelled under the same rule as travel.
        assertEquals(!nether, server.call(new PortalCreateEvent(home, PortalCreateEvent.CreateReason.FIRE)).isCancelled());
        assertEquals(!end, server.call(new PortalCreateEvent(theEnd, PortalCreateEvent.CreateReason.END_PLATFORM)).isCancelled());
    }

    @ParameterizedTest @ValueSource(booleans = {true, false})
    void woodcuttingRecipesComeOnlyWithWoodCutting(boolean woodCutting) throws IOException {
        // Console output is captured during start so the plugin's startup line can be read. The
        // finally block restores the stream and echoes what was captured, even when start throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try { start("arrakis", "", woodCutting ? new String[] {"JarvisTranslator", "wood_cutting"} : new String[] {"JarvisTranslator"}); }
        finally { System.setOut(out); out.print(log.toString(StandardCharsets.UTF_8)); }
        List<StonecuttingRecipe> added = new ArrayList<>();
        // Keeps only stonecutting recipes whose key path begins with woodcutting/, so ordinary
        // stonecutter recipes are not counted.
        Bukkit.recipeIterator().forEachRemaining(recipe -> { if (recipe instanceof StonecuttingRecipe stone && stone.getKey().getKey().startsWith("woodcutting/")) added.add(stone); });
        // The logged count must equal the number found here, and the line must appear only when
        // wood_cutting is present. The trailing newline keeps a count such as 4 from matching a
        // logged 40.
        assertEquals(woodCutting, log.toString(StandardCharsets.UTF_8).contains("[JarvisTranslator] INFO WoodCutting native recipe complements registered: " + added.size() + "\n"));
        assertEquals(woodCutting, !added.isEmpty());
        if (!woodCutting) return;
        // An oak log gives four planks on the stonecutter.
        assertEquals(4, ((StonecuttingRecipe) Bukkit.getRecipe(new NamespacedKey("welvelio", "woodcutting/oak_log/oak_planks"))).getResult().getAmount());
        // Bamboo gets half: eight slabs become four.
        assertEquals(4, ((StonecuttingRecipe) Bukkit.getRecipe(new NamespacedKey("welvelio", "woodcutting/stripped_bamboo_block/bamboo_slab"))).getResult().getAmount());
    }
}
