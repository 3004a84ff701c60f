// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not; the name is null if it was never seen. */
public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOp();
}
