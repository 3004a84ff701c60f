// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event;

/** Base of every event; each concrete event holds a static HandlerList returned by getHandlers and getHandlerList. */
public abstract class Event {
    public Event() {}
    /** Events fired off the main thread pass true; the stand-in does not check threads. */
    public Event(boolean isAsync) {}

    public abstract HandlerList getHandlers();
    public String getEventName() { return getClass().getSimpleName(); }

    public enum Result { DENY, DEFAULT, ALLOW }
}
