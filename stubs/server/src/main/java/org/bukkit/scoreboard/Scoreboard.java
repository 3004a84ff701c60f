// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.scoreboard;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

/** Teams by name; an entry (a player name) is in at most one team. */
public class Scoreboard {
    final Map<String, Team> teams = new ConcurrentHashMap<>();
    private Path file;

    /**
     * Stand-in only: the main scoreboard lives in this file (team names and entries), as a server keeps it in its
     * world data across restarts. Reads the teams there now and writes every later change at once.
     */
    public void keepIn(Path file) {
        try {
            Map<String, List<String>> saved = Files.exists(file) ? new Yaml().load(Files.readString(file)) : null;
            if (saved != null) saved.forEach((name, entries) -> registerNewTeam(name).entries.addAll(entries));
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
        this.file = file;
    }

    void changed() {
        if (file == null) return;
        Map<String, List<String>> saved = new TreeMap<>();
        teams.forEach((name, team) -> saved.put(name, team.entries.stream().sorted().toList()));
        try { Files.createDirectories(file.getParent()); Files.writeString(file, new Yaml().dump(saved)); }
        catch (IOException failure) { throw new UncheckedIOException(failure); }
    }

    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        Team team = new Team(this, name);
        if (teams.putIfAbsent(name, team) != null) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        changed();
        return team;
    }

    public Team getEntryTeam(String entry) {
        for (Team team : List.copyOf(teams.values())) if (team.entries.contains(entry)) return team;
        return null;
    }
}
