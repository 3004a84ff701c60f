// Stand-in of SCore's ExecutableItems API: only what JarvisTranslator calls, written from its callers.
package com.ssomar.score.api.executableitems.config;

import java.util.Optional;

public interface ExecutableItemsManagerInterface {
    /** The item defined under this id, or empty. */
    Optional<ExecutableItemInterface> getExecutableItem(String id);
}
