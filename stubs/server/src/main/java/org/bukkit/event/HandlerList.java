// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The handlers of one event type, kept in priority order, then registration order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        int at = handlers.size();
        while (at > 0 && handlers.get(at - 1).getPriority().ordinal() > listener.getPriority().ordinal()) at--;
        handlers.add(at, listener);
    }

    public synchronized void unregister(RegisteredListener listener) { handlers.remove(listener); }
    public synchronized void unregister(Plugin plugin) { handlers.removeIf(h -> h.getPlugin() == plugin); }
    public synchronized void unregister(Listener listener) { handlers.removeIf(h -> h.getListener() == listener); }

    /** A copy, so handlers may be unregistered while it is walked. */
    public synchronized RegisteredListener[] getRegisteredListeners() { return handlers.toArray(new RegisteredListener[0]); }

    public static void unregisterAll() { for (HandlerList list : ALL) synchronized (list) { list.handlers.clear(); } }
    public static void unregisterAll(Plugin plugin) { for (HandlerList list : ALL) list.unregister(plugin); }
    public static void unregisterAll(Listener listener) { for (HandlerList list : ALL) list.unregister(listener); }
}
