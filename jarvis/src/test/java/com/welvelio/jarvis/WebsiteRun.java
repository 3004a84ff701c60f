/*
 * Base class for the website tests. start writes a DuneEss bridge config pointing at a local
 * website server, then starts the game server with the chosen plugins. answer sets the JSON the
 * website returns for a call, and requests and await read the website's requests.log. Around each
 * test, remember snapshots every table of the shared dune database and stop puts it back. start
 * must run before answer, which writes into the site folder that start sets.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.website.WebsiteStandIn;

/**
 * Runs JarvisTranslator on a stand-in server named after its key, its website bridge pointed at the website stand-in.
 * Runs share the database dune (stubs/mariadb.sh): a test leaves its tables with the rows that it found.
 */
abstract class WebsiteRun {
    /**
     * A fresh temporary folder per test holds the server folders and the website folder.
     */
    @TempDir Path dir;
    Path site;
    /**
     * When set before start, the bridge uses this URL instead of the local website's.
     */
    String url;
    WebsiteStandIn website;
    StandInServer server;
    JarvisTranslator jarvis;
    /**
     * Each table's rows as found before the test, keyed by table name.
     */
    private final Map<String, List<List<Object>>> found = new HashMap<>();

    void start(String key, String config, String... plugins) throws IOException {
        Path folder = dir.resolve(key), plugin = folder.resolve("plugins");
        site = dir.resolve("website");
        // port() gives the port the website listens on, which the bridge config below uses.
        website = WebsiteStandIn.start(site, 0);
        Files.createDirectories(plugin.resolve("DuneEss"));
        Files.createDirectories(plugin.resolve("JarvisTranslator"));
        // The bridge file names the website URL and a fixed secret.
        Files.writeString(plugin.resolve("DuneEss/website-bridge.yml"), "url: " + (url != null ? url : "http://127.0.0.1:" + website.port()) + "\nsecret: " + "test-bridge-secret-".repeat(2) + "\n");
        Files.writeString(plugin.resolve("JarvisTranslator/config.yml"), config);
        server = StandInServer.start(folder.toFile(), plugins.length == 0 ? new String[] {"JarvisTranslator"} : plugins);
        jarvis = (JarvisTranslator) Bukkit.getPluginManager().getPlugin("JarvisTranslator");
    }

    /**
     * The file is named after the call, as in wars.read.json or war-muster.json; a later answer
     * replaces an earlier one.
     */
    void answer(String file, String json) throws IOException { Files.writeString(site.resolve(file), json); }

    /** The bodies the website stand-in logged for one call, oldest first. */
    List<JsonObject> requests(String call) {
        try {
            Path log = site.resolve("requests.log");
            // A missing log reads as no requests. Each line is "POST /<call> <body>". The space
            // after the call name keeps wars from matching war-muster, and the body starts after
            // the first space found from index 5.
            String text = Files.exists(log) ? Files.readString(log) : "";
            // A line still being appended has no line end yet and is left for the next read.
            return text.substring(0, text.lastIndexOf('\n') + 1).lines().filter(line -> line.startsWith("POST /" + call + " "))
                    .map(line -> JsonParser.parseString(line.substring(line.indexOf(' ', 5) + 1)).getAsJsonObject()).toList();
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
    }

    /** Ticks the server until the website got that many calls, for at most ten seconds. */
    List<JsonObject> await(String call, int count) {
        // The log is returned whether or not the count was reached, so callers assert on what they
        // got.
        server.await(() -> requests(call).size() >= count, 200);
        return requests(call);
    }

    /**
     * Connects to the dune database with the fixed test login.
     */
    private static Connection database() throws SQLException { return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dune", "dune", "dune"); }

    /**
     * Each row becomes a list of column values in column order, so rows compare with equals.
     */
    private static List<List<Object>> rows(Connection db, String table) throws SQLException {
        try (ResultSet r = db.createStatement().executeQuery("SELECT * FROM " + table)) {
            List<List<Object>> rows = new ArrayList<>();
            while (r.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) row.add(r.getObject(i));
                rows.add(row);
            }
            return rows;
        }
    }

    private static List<String> column(Connection db, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet r = db.createStatement().executeQuery(sql)) { while (r.next()) values.add(r.getString(1)); }
        return values;
    }

    /**
     * Runs before each test, so the snapshot holds the rows as the test found them.
     */
    @BeforeEach void remember() throws SQLException {
        try (Connection db = database()) { for (String table : column(db, "SHOW TABLES")) found.put(table, rows(db, table)); }
    }

    /**
     * Both servers stop first, so nothing writes while the tables are restored.
     */
    @AfterEach void stop() throws SQLException {
        if (server != null) server.stop();
        if (website != null) website.stop();
        // The rows the test made go; those it changed or removed come back as they were.
        try (Connection db = database()) {
            for (String table : column(db, "SHOW TABLES")) {
                // A table the test created has no snapshot, so all its rows count as new.
                List<List<Object>> now = rows(db, table), before = found.getOrDefault(table, List.of());
                // <=> is the null-safe equality of MariaDB and MySQL, so a NULL column still
                // matches the stored row.
                String match = String.join(" AND ", column(db, "SHOW COLUMNS FROM " + table).stream().map(c -> c + "<=>?").toList());
                // LIMIT 1 removes one matching row for each extra row.
                for (List<Object> row : now) if (!before.contains(row)) update(db, "DELETE FROM " + table + " WHERE " + match + " LIMIT 1", row);
                // Each missing row goes back with all its columns, including its id.
                for (List<Object> row : before) if (!now.contains(row)) update(db, "INSERT INTO " + table + " VALUES (" + String.join(",", Collections.nCopies(row.size(), "?")) + ")", row);
            }
        }
    }

    private static void update(Connection db, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement q = db.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) q.setObject(i + 1, values.get(i));
            q.executeUpdate();
        }
    }
}
