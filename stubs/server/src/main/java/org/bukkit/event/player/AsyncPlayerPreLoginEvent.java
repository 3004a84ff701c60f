// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired off the main thread before a player joins; a result other than ALLOWED refuses the login. */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) { super(true); this.name = name; this.uniqueId = uniqueId; }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    /** The message shown to a refused player. */
    public Component kickMessage() { return kickMessage; }
    public void disallow(Result result, Component message) { this.result = result; kickMessage = message; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum Result { ALLOWED, KICK_BANNED, KICK_OTHER }
}
