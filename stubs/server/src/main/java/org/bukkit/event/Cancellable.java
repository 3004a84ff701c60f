// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
