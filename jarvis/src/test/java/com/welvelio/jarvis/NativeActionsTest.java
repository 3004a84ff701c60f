package com.welvelio.jarvis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dansplugins.factionsystem.MedievalFactions;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class NativeActionsTest {
    @TempDir Path dir;
    private StandInServer s;
    private JarvisTranslator jarvis;
    /**
     * The actor who asks for each action, and the MedievalFactions player id whose power the
     * commands change.
     */
    private final UUID actor = UUID.randomUUID();
    private final String target = UUID.randomUUID().toString();

    @BeforeEach void start() {
        s = StandInServer.start(dir.resolve("arrakis").toFile(), "JarvisTranslator", "MedievalFactions", "Towny", "WorldGuard");
        jarvis = (JarvisTranslator) Bukkit.getPluginManager().getPlugin("JarvisTranslator");
    }
    @AfterEach void stop() { s.stop(); }

    private NativeActions.Result run(CompletableFuture<NativeActions.Result> result) {
        s.await(result::isDone, 100);
        return result.join();
    }
    private double power(String player) {
        return ((MedievalFactions) Bukkit.getPluginManager().getPlugin("MedievalFactions")).getServices().getPlayerService().getPlayerByPlayerId(player).getPower();
    }
    /**
     * Builds a key for medievalfactions:mf with a UUID player field and a non-negative power
     * field, and one row "power set {player} {power}" whose placeholders are filled from the
     * verified fields.
     */
    private static PluginKey powerKey(String action, String plugin, String version) {
        return new PluginKey(action, plugin, version, "medievalfactions:mf", Map.of("player", PluginKey.Field.UUID, "power", PluginKey.Field.NON_NEGATIVE_NUMBER),
                List.of(List.of("power", "set", "{player}", "{power}")));
    }

    @Test void pluginKeyRunsOnlyOnThePinnedPluginAndCommand() {
        // Keys of the form "grant-N" verify to the target player with power N (substring(6) strips
        // "grant-", so "grant-12" gives "12"), and any other key yields null.
        NativeActions.FieldResolver fields = (who, key) -> key.startsWith("grant-") ? new NativeActions.VerifiedFields(who, Map.of("player", target, "power", key.substring(6))) : null;
        // The same key is refused for MedievalFactions 11.0.0 and for Towny, and is accepted only
        // for MedievalFactions 11.1.0.
        assertThrows(IllegalArgumentException.class, () -> jarvis.registerPluginKey(powerKey("power.grant", "MedievalFactions", "11.0.0"), fields));
        assertThrows(IllegalArgumentException.class, () -> jarvis.registerPluginKey(powerKey("power.grant", "Towny", "0.103.2.0"), fields));
        jarvis.registerPluginKey(powerKey("power.grant", "MedievalFactions", "11.1.0"), fields);
        assertEquals(NativeActions.Result.COMPLETED, run(jarvis.executeKey(actor, "power.grant", "grant-12")));
        assertEquals(12.0, power(target));
        // A null from the resolver gives REJECTED and runs no command.
        assertEquals(NativeActions.Result.REJECTED, run(jarvis.executeKey(actor, "power.grant", "unknown")));
        // A mapped number outside the plain decimal form fails before any row runs.
        assertEquals(NativeActions.Result.FAILED, run(jarvis.executeKey(actor, "power.grant", "grant-1e3")));
        assertEquals(12.0, power(target));
    }

    @Test void rowsAnswerPartialFailedRejectedAndUnavailable() {
        // The bad row names a player by "Bob" instead of a UUID, so that row fails while the good
        // row sets power 4.
        List<String> good = List.of("power", "set", target, "4"), bad = List.of("power", "set", "Bob", "4");
        // "other" verifies to a UUID other than the actor, "partial" gives one good and one bad
        // row, and any other key gives only the bad row.
        jarvis.registerNativeAction("power.rows", "medievalfactions:mf", (who, key) -> new NativeActions.Verified(key.equals("other") ? UUID.randomUUID() : who,
                key.equals("partial") ? List.of(good, bad) : List.of(bad)));
        // A command namespace the server does not have is refused at registration.
        assertThrows(IllegalArgumentException.class, () -> jarvis.registerNativeAction("power.none", "medievalfactions:nothing", (who, key) -> null));
        assertEquals(NativeActions.Result.PARTIAL, run(jarvis.executeKey(actor, "power.rows", "partial")));
        assertEquals(4.0, power(target));
        assertEquals(NativeActions.Result.FAILED, run(jarvis.executeKey(actor, "power.rows", "failed")));
        assertEquals(NativeActions.Result.REJECTED, run(jarvis.executeKey(actor, "power.rows", "other")));
        // Once the server is stopped, the same action that was PARTIAL before now reports
        // UNAVAILABLE.
        s.stop();
        assertEquals(NativeActions.Result.UNAVAILABLE, run(jarvis.executeKey(actor, "power.rows", "partial")));
    }
}
