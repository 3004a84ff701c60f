// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired once every plug-in is enabled. */
public class ServerLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final LoadType type;

    public ServerLoadEvent(LoadType type) { this.type = type; }

    public LoadType getType() { return type; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum LoadType { STARTUP }
}
