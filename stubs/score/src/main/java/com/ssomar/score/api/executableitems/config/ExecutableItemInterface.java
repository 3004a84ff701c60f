// Stand-in of SCore's ExecutableItems API: only what JarvisTranslator calls, written from its callers.
package com.ssomar.score.api.executableitems.config;

import java.util.Optional;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ExecutableItemInterface {
    /** A new stack of this item; usage and player are optional and may be empty. */
    ItemStack buildItem(int amount, Optional<Integer> usage, Optional<Player> player);
}
