// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    /** Stand-in: the host adds each plug-in it loads. */
    public void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public boolean isPluginEnabled(String name) { Plugin plugin = plugins.get(name); return plugin != null && plugin.isEnabled(); }

    /** Registers every @EventHandler method of the listener's class and its superclasses. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here instead.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<String> seen = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                // Wrong handler signatures are skipped silently; Bukkit logs them as invalid
                // before skipping.
                if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1) continue;
                Class<?> param = method.getParameterTypes()[0];
                if (!Event.class.isAssignableFrom(param) || !seen.add(method.getName() + " " + param.getName())) continue;
                method.setAccessible(true);
                handlers(param).register(new RegisteredListener(listener, (target, event) -> {
                    if (!param.isInstance(event)) return;
                    try { method.invoke(target, event); } catch (InvocationTargetException failure) { throw failure.getCause(); }
                }, handler.priority(), plugin, handler.ignoreCancelled()));
            }
        }
    }

    /** Handlers run by priority, then in registration order; a failing handler is logged and the rest still run. */
    public void callEvent(Event event) {
        // No thread check: Bukkit throws IllegalStateException when a synchronous event is fired
        // off the main thread.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) listener.callEvent(event);
    }

    private static HandlerList handlers(Class<?> event) {
        for (Class<?> type = event; type != null && Event.class.isAssignableFrom(type); type = type.getSuperclass()) {
            try {
                Method list = type.getDeclaredMethod("getHandlerList");
                list.setAccessible(true);
                return (HandlerList) list.invoke(null);
            } catch (NoSuchMethodException next) { /* look in the superclass */ }
            catch (ReflectiveOperationException failure) { throw new IllegalStateException(failure); }
        }
        throw new IllegalStateException("Unable to find handler list for event " + event.getName() + ". Static getHandlerList method required!");
    }
}
