/*
 * Tests DuneBan's ban, unban, listing, tab-completion and login jobs on a running server that also
 * loads DuneCore and LuckPerms, against the shared MariaDB table dune_bans. Each test first lets
 * BanStore create the table, copies out and deletes every row of the five players it uses, and
 * after the test stops the server, deletes what the test wrote and reinserts the saved rows. Most
 * tests call start to boot a world folder named arrakis with Alice logged in as an operator, then
 * drive commands through the console or call the plugin's public methods and wait on their
 * futures.
 */
package com.welvelio.ban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/**
 * DuneBan's jobs on the stand-in server with DuneCore, LuckPerms and the local MariaDB (stubs/mariadb.sh). Runs share
 * its table: the bans of this test's players are set aside for each test and put back after it.
 */
class DuneBanTest {
    /**
     * The same database serves BanStore, the plugin's own configuration and the direct JDBC
     * checks, so all three see the same dune_bans rows.
     */
    static final String URL = "jdbc:mariadb://127.0.0.1:3306/dune";
    /**
     * A DuneBan config.yml database section pointing at URL; one test swaps port 3306 for 9 so the
     * plugin is enabled but cannot reach its storage.
     */
    static final String OWN_DATABASE = "database:\n  jdbc-url: " + URL + "\n  username: dune\n  password: dune\n";
    @TempDir Path dir;
    StandInServer server;
    DuneBan plugin;
    Player alice;
    /**
     * Every dune_bans row of the test's players as it stood before the test, one Object[] per row
     * with the columns in table order, reinserted by stop.
     */
    final List<Object[]> found = new ArrayList<>();

    /**
     * Builds the name-based UUID of "OfflinePlayer:" plus the name, the offline-mode id form; the
     * tests ban and query by these ids for the players they join by name, so the two must agree.
     */
    static UUID id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** The rows of the players that this test logs in or bans. */
    static final String PLAYERS = "player IN ('" + String.join("','", Stream.of("Alice", "Bob", "Carol", "Dave", "Eve").map(name -> id(name).toString()).toList()) + "')";

    /**
     * initialize runs first so the SELECT and DELETE find the table even on a fresh database; the
     * rows are read by column index so stop can write them back positionally.
     */
    @BeforeEach void setAsideBans() throws Exception {
        new BanStore(URL, "dune", "dune").initialize();
        try (Connection c = DriverManager.getConnection(URL, "dune", "dune"); ResultSet r = c.createStatement().executeQuery("SELECT * FROM dune_bans WHERE " + PLAYERS)) {
            while (r.next()) {
                Object[] row = new Object[r.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = r.getObject(i + 1);
                found.add(row);
            }
            c.createStatement().execute("DELETE FROM dune_bans WHERE " + PLAYERS);
        }
    }

    /**
     * The server is stopped before restoring so the plugin writes no more rows, then the test's
     * own rows are deleted before the saved ones go back, which keeps duplicates out. The INSERT
     * has twelve placeholders, so it relies on dune_bans having exactly the twelve columns that
     * SELECT * returned.
     */
    @AfterEach void stop() throws Exception {
        if (server != null) server.stop();
        try (Connection c = DriverManager.getConnection(URL, "dune", "dune"); var put = c.prepareStatement("INSERT INTO dune_bans VALUES (?,?,?,?,?,?,?,?,?,?,?,?)")) {
            c.createStatement().execute("DELETE FROM dune_bans WHERE " + PLAYERS);
            for (Object[] row : found) {
                for (int i = 0; i < row.length; i++) put.setObject(i + 1, row[i]);
                put.executeUpdate();
            }
        }
    }

    /** Starts arrakis with DuneBan's config.yml (null: the default) and waits until Alice, an op, can log in. */
    void start(String config, String... plugins) throws Exception {
        // The LuckPerms file gives Dave dune.moderation.protected and gives Eve no permissions, so
        // Eve is the one player every ban helper can target.
        Path folder = dir.resolve("arrakis");
        Files.createDirectories(folder.resolve("plugins/DuneBan"));
        Files.createDirectories(folder.resolve("plugins/LuckPerms"));
        if (config != null) Files.writeString(folder.resolve("plugins/DuneBan/config.yml"), config);
        Files.writeString(folder.resolve("plugins/LuckPerms/config.yml"), "users:\n  " + id("Dave") + ":\n    name: Dave\n    permissions: [dune.moderation.protected]\n  " + id("Eve") + ":\n    name: Eve\n");
        server = StandInServer.start(folder.toFile(), plugins);
        plugin = (DuneBan) server.getPluginManager().getPlugin("DuneBan");
        // Alice is made an operator before she joins; the lambda stores the joined player in alice
        // as a side effect, and the await fails the test if she cannot log in within the limit of
        // 100.
        server.console("op Alice");
        assertTrue(server.await(() -> (alice = server.join("Alice")) != null, 100));
    }

    /**
     * No DuneBan config.yml is written, so the plugin runs on its defaults with DuneCore present.
     */
    void start() throws Exception { start(null, "DuneBan", "DuneCore", "LuckPerms"); }

    /**
     * Alice bans Eve for "spam"; a null duration gives a permanent ban, which the listing shows as
     * "forever". The result future is awaited before join so join never blocks the server.
     */
    DuneBan.Result ban(String scope, Duration duration) {
        var result = plugin.banScoped(alice, id("Eve"), "spam", duration, scope);
        assertTrue(server.await(result::isDone, 100));
        return result.join();
    }

    /**
     * Matches by prefix, so a message that goes on after the text, such as a reference after
     * "Reference: ", still counts.
     */
    boolean told(Player player, String text) { return server.await(() -> player.messages().stream().anyMatch(m -> m.startsWith(text)), 100); }

    /**
     * The folder is named lobby, so "server-id: mars" does not match it and the plugin stays
     * disabled; "server-id: lobby" enables it. With the database port changed to 9 storage never
     * becomes ready, and Bob is still refused after 20 ticks. The final start() on the arrakis
     * folder with a reachable database lets Bob in.
     */
    @Test void enablesOnItsServerIdAndRefusesLoginsUntilStorageIsReady() throws Exception {
        Path lobby = Files.createDirectories(dir.resolve("lobby/plugins/DuneBan")).getParent().getParent();
        Files.writeString(lobby.resolve("plugins/DuneBan/config.yml"), "server-id: mars\n");
        server = StandInServer.start(lobby.toFile(), "DuneBan");
        assertFalse(server.getPluginManager().getPlugin("DuneBan").isEnabled());
        server.stop();
        Files.writeString(lobby.resolve("plugins/DuneBan/config.yml"), "server-id: lobby\n" + OWN_DATABASE.replace("3306", "9"));
        server = StandInServer.start(lobby.toFile(), "DuneBan");
        assertTrue(server.getPluginManager().getPlugin("DuneBan").isEnabled());
        server.runTicks(20);
        assertNull(server.join("Bob"));
        server.stop();
        start();
        assertNotNull(server.join("Bob"));
    }

    @Test void bansLocallyAndOnTheNetwork() throws Exception {
        start();
        Player bob = server.join("Bob");
        // A local ban names the online player, kicks him and blocks his next join; the network ban
        // that follows names him by UUID while he is offline.
        server.console("Alice: /duneban local Bob griefing");
        assertTrue(told(alice, "Local ban confirmed on arrakis."));
        assertFalse(bob.isOnline());
        assertNull(server.join("Bob"));
        server.console("Alice: /duneban global " + id("Bob") + " cheating");
        assertTrue(told(alice, "Network ban recorded. Reference: "));
        // The stored row keeps the target's name, the reason, the server id as source and the
        // acting player's name.
        try (Connection c = DriverManager.getConnection(URL, "dune", "dune"); ResultSet r = c.createStatement().executeQuery("SELECT name,reason,source,actor_name FROM dune_bans WHERE " + PLAYERS)) {
            assertTrue(r.next());
            assertEquals(List.of("Bob", "cheating", "arrakis", "Alice"), List.of(r.getString(1), r.getString(2), r.getString(3), r.getString(4)));
        }
    }

    /**
     * Each refusal comes from a different rule: Bob is an operator, Carol holds
     * dune.ban.protected, Carol lacks dune.ban.global, and Dave holds dune.moderation.protected
     * through LuckPerms.
     */
    @Test void refusesWithTheRuleMessage() throws Exception {
        start();
        server.join("Bob").setOp(true);
        Player carol = server.join("Carol");
        server.console("perm Carol dune.ban.protected");
        server.console("Alice: /duneban local Bob x");
        server.console("Alice: /duneban local Carol x");
        server.console("Carol: /duneban global Alice x");
        server.console("Alice: /duneban local " + id("Dave") + " x");
        assertTrue(told(alice, "Operators cannot be banned."));
        assertTrue(told(alice, "This player is protected from moderation."));
        assertTrue(told(carol, "Current permission required: dune.ban.global"));
        // Carol and Dave both hit the protection rule, so that exact message must reach Alice
        // twice.
        assertTrue(server.await(() -> alice.messages().stream().filter(m -> m.equals("This player is protected from moderation.")).count() == 2, 100));
        // A reason of a single space is refused as missing, so reasons are trimmed before the
        // check.
        assertEquals("A reason is required.", plugin.banScoped(alice, id("Eve"), " ", null, "global").join().message());
        var first = plugin.banScoped(alice, id("Eve"), "spam", null, "global");
        // The second ban on Eve is started while the first is still running, so it is refused as
        // pending; once the first finishes, a third is refused because the network ban now exists.
        assertEquals("Another moderation action is pending.", plugin.banScoped(alice, id("Eve"), "spam", null, "global").join().message());
        assertTrue(server.await(first::isDone, 100));
        assertEquals("A network ban already exists. Refresh its record.", ban("global", null).message());
    }

    @Test void unbansExactlyTheListedBan() throws Exception {
        start();
        ban("global", null);
        ban("local", null);
        var global = plugin.listBans(alice, "global");
        assertTrue(server.await(global::isDone, 100));
        // Unbans name the ban by its creation instant as listed; stale is that instant one
        // millisecond earlier, so it must match no ban.
        String created = global.join().stream().filter(b -> b.name().equals("Eve")).findFirst().orElseThrow().created(), stale = Instant.parse(created).minusMillis(1).toString();
        server.console("Alice: /duneunban global " + id("Eve") + " " + stale + " appeal");
        // A network unban with the stale instant is refused with "Refresh first" and leaves the
        // ban in place.
        assertTrue(told(alice, "No current network ban matched. Refresh first."));
        server.console("Alice: /duneunban global " + id("Eve") + " " + created + " appeal");
        assertTrue(told(alice, "Exact network ban removed."));
        // The local ban is listed first so its own creation instant can be used; the stale instant
        // from the network ban gets the local "changed" refusal.
        var listed = plugin.listBans(alice, "local");
        assertTrue(server.await(listed::isDone, 100));
        server.console("Alice: /duneunban local " + id("Eve") + " " + stale + " appeal");
        assertTrue(told(alice, "The local ban changed. Refresh before removing it."));
        server.console("Alice: /duneunban local " + id("Eve") + " " + listed.join().get(0).created() + " appeal");
        assertTrue(told(alice, "Exact local ban removed."));
        // Eve can join only because both the network and the local ban are gone.
        assertNotNull(server.join("Eve"));
    }

    @Test void refusesANetworkBannedLogin() throws Exception {
        start();
        // The ban is written straight to the store with source kaitain, as another server would,
        // and the arrakis server still refuses Bob at login.
        new BanStore(URL, "dune", "dune").add(id("Bob"), "Bob", id("Zed"), "Zed", "botting", null, "kaitain");
        assertNull(server.join("Bob"));
    }

    @Test void pollKicksAPlayerBannedElsewhere() throws Exception {
        start();
        Player bob = server.join("Bob");
        // Bob is already online when the row appears, so only the plugin's polling of the store
        // can kick him.
        new BanStore(URL, "dune", "dune").add(id("Bob"), "Bob", id("Zed"), "Zed", "botting", null, "kaitain");
        assertTrue(server.await(() -> !bob.isOnline(), 100));
    }

    @Test void completesHeldScopesAndOnlineNames() throws Exception {
        start();
        server.join("Bob");
        Player carol = server.join("Carol");
        server.console("perm Carol dune.ban.local");
        var command = server.getPluginCommand("duneban");
        // An empty first argument lists only the scopes the sender may use: both for the operator
        // Alice, only local for Carol, who holds just dune.ban.local.
        assertEquals(List.of("local", "global"), command.tabComplete(alice, "duneban", new String[] {""}));
        assertEquals(List.of("local"), command.tabComplete(carol, "duneban", new String[] {""}));
        // The second argument completes online names by prefix, and the lowercase "b" still
        // matches Bob.
        assertEquals(List.of("Bob"), command.tabComplete(alice, "duneban", new String[] {"local", "b"}));
    }

    /**
     * Alice, an operator, gets the navigator while Bob, without any scoped permission, is refused.
     * After a restart without DuneCore, using the plugin's own database section, the navigator
     * reports itself unavailable.
     */
    @Test void sendsStaffToTheNavigator() throws Exception {
        start();
        Player bob = server.join("Bob");
        server.console("Alice: /duneban");
        server.console("Bob: /duneban");
        assertTrue(told(alice, "Staff navigator"));
        assertTrue(told(bob, "A current scoped moderation permission is required."));
        server.stop();
        start(OWN_DATABASE, "DuneBan", "LuckPerms");
        server.console("Alice: /duneban");
        assertTrue(told(alice, "The staff navigator is unavailable."));
    }

    @Test void publicCallsAnswerResultsAndRows() throws Exception {
        start();
        // A two-hour network ban and a permanent local ban both report ok.
        assertTrue(ban("global", Duration.ofHours(2)).ok());
        assertTrue(ban("local", null).ok());
        var globalRows = plugin.listBans(alice, "global");
        var localRows = plugin.listBans(alice, "local");
        assertTrue(server.await(() -> globalRows.isDone() && localRows.isDone(), 100));
        DuneBan.BanView row = globalRows.join().stream().filter(b -> b.name().equals("Eve")).findFirst().orElseThrow(), localRow = localRows.join().get(0);
        // A network ban lists "network" as its source, while a local ban lists the server id,
        // arrakis.
        assertEquals(List.of("Eve", "spam", "network"), List.of(row.name(), row.reason(), row.source()));
        // The expiry is the creation instant plus the duration: created plus 2 hours, exactly.
        assertEquals(Instant.parse(row.created()).plus(Duration.ofHours(2)), Instant.parse(row.expires()));
        assertEquals(List.of("Eve", "forever", "arrakis"), List.of(localRow.name(), localRow.expires(), localRow.source()));
        // The listed creation text is passed back unchanged to lift the exact network ban.
        var lifted = plugin.unbanScoped(alice, id("Eve"), row.created(), "appeal", "global");
        assertTrue(server.await(lifted::isDone, 100));
        assertTrue(lifted.join().ok());
    }

    /**
     * A 300-millisecond ban is found and listed among the given online ids; after a
     * 400-millisecond sleep find returns null, so expired rows are not reported. The permanent
     * ban's notice ends its reference line with "Expires: forever". remove needs the creation time
     * exactly: one millisecond later fails, the exact value succeeds, after which active no longer
     * holds the ban. A non-MariaDB JDBC URL is rejected in the constructor.
     */
    @Test void storeKeepsOnlyCurrentBans() throws Exception {
        BanStore store = new BanStore(URL, "dune", "dune");
        BanRecord ban = store.add(id("Bob"), "Bob", id("Zed"), "Zed", "spam", Duration.ofMillis(300), "arrakis");
        assertEquals(ban, store.find(id("Bob")));
        assertEquals(List.of(ban), store.online(java.util.Set.of(id("Bob"), id("Eve"))));
        Thread.sleep(400);
        assertNull(store.find(id("Bob")));
        BanRecord again = store.add(id("Bob"), "Bob", id("Zed"), "Zed", "spam", null, "arrakis");
        assertTrue(again.notice().contains("Reference: " + again.id() + "\nExpires: forever"));
        assertFalse(store.remove(id("Bob"), BanRules.created(again.createdText()) + 1, "Zed", "x"));
        assertTrue(store.remove(id("Bob"), BanRules.created(again.createdText()), "Zed", "x"));
        assertFalse(store.active().contains(again));
        assertThrows(IllegalArgumentException.class, () -> new BanStore("jdbc:sqlite:bans.db", "", ""));
    }

    /**
     * Each BanRules check throws on bad input: an unknown scope, a 257-character reason, a zero
     * duration, a creation time that does not parse, a username with "+", and a target equal to
     * the actor. reason also trims surrounding spaces.
     */
    @Test void rulesRefuseBadInput() {
        assertThrows(IllegalArgumentException.class, () -> BanRules.scope("planet"));
        assertEquals("spam", BanRules.reason("  spam "));
        assertThrows(IllegalArgumentException.class, () -> BanRules.reason("x".repeat(257)));
        assertThrows(IllegalArgumentException.class, () -> BanRules.duration(Duration.ZERO));
        assertThrows(IllegalArgumentException.class, () -> BanRules.created("yesterday"));
        assertThrows(IllegalArgumentException.class, () -> BanRules.username("a+b"));
        assertThrows(IllegalArgumentException.class, () -> BanRules.target(id("Bob"), id("Bob"), false, false));
    }
}
