// Stand-in of the WorldGuard plug-in: only what JarvisTranslator calls, written from its callers.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.UUID;

/**
 * Denies breaks inside any region to anyone who is neither member nor owner, ignoring flags and
 * priority, unlike WorldGuard; each enable starts with no regions, where WorldGuard loads its
 * saved ones.
 */
public class WorldGuardPlugin extends JavaPlugin implements Listener {
    @Override public void onEnable() {
        WorldGuard.reset();
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** Inside a region only its members and owners may break blocks. */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock(); UUID player = event.getPlayer().getUniqueId();
        for (ProtectedCuboidRegion region : WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(block.getWorld())).getRegions().values())
            if (region.contains(block.getX(), block.getY(), block.getZ()) && !region.getMembers().contains(player) && !region.getOwners().contains(player)) {
                event.setCancelled(true);
                event.getPlayer().sendMessage("You may not break blocks in region " + region.getId() + ".");
                return;
            }
    }
}
