// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.scoreboard;

/** Holds the server's main scoreboard. */
public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
}
