// Stand-in of SCore's ExecutableItems API: only what JarvisTranslator calls, written from its callers.
package com.ssomar.score.api.executableitems;

import com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface;
import org.bukkit.Bukkit;

public final class ExecutableItemsAPI {
    private ExecutableItemsAPI() {}

    /** The item manager is the ExecutableItems plug-in itself; null while it is not loaded. */
    public static ExecutableItemsManagerInterface getExecutableItemsManager() {
        return Bukkit.getPluginManager().getPlugin("ExecutableItems") instanceof ExecutableItemsManagerInterface manager
                ? manager : null;
    }
}
