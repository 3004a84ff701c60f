// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Calls one handler of a listener. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws Throwable;
}
