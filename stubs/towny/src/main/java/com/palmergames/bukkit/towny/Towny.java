// Stand-in of the Towny plug-in: only what JarvisTranslator calls, written from its callers.
package com.palmergames.bukkit.towny;

import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.WorldCoord;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Towny extends JavaPlugin implements Listener {
    @Override public void onEnable() {
        TownyUniverse.reset();
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** Town land can be broken only by the town's residents and trusted residents. */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        TownBlock block = TownyUniverse.getInstance().getTownBlockOrNull(WorldCoord.parseWorldCoord(event.getBlock().getLocation()));
        if (block == null || block.getTownOrNull() == null) return;
        Resident resident = TownyUniverse.getInstance().getResident(event.getPlayer().getUniqueId());
        if (resident != null && (resident.getTown() == block.getTownOrNull() || block.getTownOrNull().hasTrustedResident(resident))) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("This land belongs to " + block.getTownOrNull().getName() + ".");
    }

    /** No player is hurt by another inside a town with PvP off. */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim) || !(event.getDamager() instanceof Player)) return;
        TownBlock block = TownyUniverse.getInstance().getTownBlockOrNull(WorldCoord.parseWorldCoord(victim.getLocation()));
        if (block != null && block.getTownOrNull() != null && !block.getTownOrNull().isPVP()) event.setCancelled(true);
    }
}
