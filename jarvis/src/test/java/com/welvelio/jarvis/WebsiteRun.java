package com.welvelio.jarvis;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.website.WebsiteStandIn;

/** Runs JarvisTranslator on a stand-in server named after its key, its website bridge pointed at the website stand-in. */
abstract class WebsiteRun {
    @TempDir Path dir;
    Path site;
    String url;
    WebsiteStandIn website;
    StandInServer server;
    JarvisTranslator jarvis;

    void start(String key, String config, String... plugins) throws IOException {
        Path folder = dir.resolve(key), plugin = folder.resolve("plugins");
        site = dir.resolve("website");
        website = WebsiteStandIn.start(site, 0);
        Files.createDirectories(plugin.resolve("DuneEss"));
        Files.createDirectories(plugin.resolve("JarvisTranslator"));
        Files.writeString(plugin.resolve("DuneEss/website-bridge.yml"), "url: " + (url != null ? url : "http://127.0.0.1:" + website.port()) + "\nsecret: " + "test-bridge-secret-".repeat(2) + "\n");
        Files.writeString(plugin.resolve("JarvisTranslator/config.yml"), config);
        server = StandInServer.start(folder.toFile(), plugins.length == 0 ? new String[] {"JarvisTranslator"} : plugins);
        jarvis = (JarvisTranslator) Bukkit.getPluginManager().getPlugin("JarvisTranslator");
    }

    void answer(String file, String json) throws IOException { Files.writeString(site.resolve(file), json); }

    /** The bodies the website stand-in logged for one call, oldest first. */
    List<JsonObject> requests(String call) {
        try {
            Path log = site.resolve("requests.log");
            String text = Files.exists(log) ? Files.readString(log) : "";
            // A line still being appended has no line end yet and is left for the next read.
            return text.substring(0, text.lastIndexOf('\n') + 1).lines().filter(line -> line.startsWith("POST /" + call + " "))
                    .map(line -> JsonParser.parseString(line.substring(line.indexOf(' ', 5) + 1)).getAsJsonObject()).toList();
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
    }

    /** Ticks the server until the website got that many calls, for at most ten seconds. */
    List<JsonObject> await(String call, int count) {
        server.await(() -> requests(call).size() >= count, 200);
        return requests(call);
    }

    @AfterEach void stop() {
        if (server != null) server.stop();
        if (website != null) website.stop();
    }
}
