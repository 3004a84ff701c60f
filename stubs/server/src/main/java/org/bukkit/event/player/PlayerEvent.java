// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about one player. */
public abstract class PlayerEvent extends Event {
    protected final Player player;

    protected PlayerEvent(Player who) { player = who; }

    public Player getPlayer() { return player; }
}
