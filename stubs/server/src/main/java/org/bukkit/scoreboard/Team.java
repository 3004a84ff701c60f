// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.scoreboard;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;

/** A scoreboard team. Once unregistered, every call throws IllegalStateException. */
public class Team {
    private final Scoreboard board;
    private final String name;
    final Set<String> entries = ConcurrentHashMap.newKeySet();
    private boolean friendlyFire = true, seeFriendlyInvisibles;
    private ChatColor color = ChatColor.RESET;

    Team(Scoreboard board, String name) { this.board = board; this.name = name; }

    private void check() { if (board.teams.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component"); }

    public String getName() { check(); return name; }

    /** Moves the entry here from any other team of the board. */
    public void addEntry(String entry) {
        check();
        Team old = board.getEntryTeam(entry);
        if (old != null && old != this) old.entries.remove(entry);
        entries.add(entry);
        board.changed();
    }

    public boolean removeEntry(String entry) { check(); boolean removed = entries.remove(entry); board.changed(); return removed; }
    public Set<String> getEntries() { check(); return Set.copyOf(entries); }

    public void setAllowFriendlyFire(boolean allow) { check(); friendlyFire = allow; }
    public void setCanSeeFriendlyInvisibles(boolean see) { check(); seeFriendlyInvisibles = see; }
    public void setColor(ChatColor color) { check(); this.color = color; }

    public void unregister() { check(); board.teams.remove(name, this); entries.clear(); board.changed(); }
}
