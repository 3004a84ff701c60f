// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
