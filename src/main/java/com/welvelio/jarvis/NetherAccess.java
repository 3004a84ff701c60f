/*
 * Blocks Nether travel on every server except one, and End travel on every server except another,
 * deciding from a server key read once at construction. Player portal use is cancelled with a chat
 * message, entity portal use is cancelled silently, and portal creation is cancelled by the same
 * two rules.
 */
package com.welvelio.jarvis;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.plugin.java.JavaPlugin;

final class NetherAccess implements Listener {
    private final String server;

    NetherAccess(JavaPlugin plugin) {
        // The default key is the name of the directory two levels above the data folder: a data
        // folder /srv/giedi_prime/plugins/Jarvis gives "giedi_prime", stored as "giedi-prime".
        String folder = plugin.getDataFolder().getAbsoluteFile().getParentFile().getParentFile().getName();
        server = plugin.getConfig().getString("native.server-key", folder).replace('_', '-');
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Both helpers normalise underscores themselves, so callers may pass either spelling.
     */
    static boolean netherAllowed(String server) {
        return "giedi-prime".equals(server.replace('_', '-'));
    }
    static boolean endAllowed(String server) { return "sigma-draconis-iv".equals(server.replace('_', '-')); }

    /**
     * HIGHEST runs after lower-priority listeners, and ignoreCancelled skips events already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void player(PlayerPortalEvent event) {
        // Causes other than Nether portal, End portal and End gateway pass untouched.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL && !netherAllowed(server)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("Nether portals only function on the Harkonnen homeworld.");
        } else if ((event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL || event.getCause() == PlayerTeleportEvent.TeleportCause.END_GATEWAY) && !endAllowed(server)) {
            event.setCancelled(true); event.getPlayer().sendMessage("End portals only function on the Ordos homeworld.");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entity(EntityPortalEvent event) {
        Material at = event.getFrom().getBlock().getType();
        // Travel counts as End travel when the source block is an End portal or gateway or either
        // world is the End; all other entity portal travel falls under the Nether rule.
        boolean end = at == Material.END_PORTAL || at == Material.END_GATEWAY || event.getFrom().getWorld().getEnvironment() == World.Environment.THE_END
                || (event.getTo() != null && event.getTo().getWorld() != null && event.getTo().getWorld().getEnvironment() == World.Environment.THE_END);
        if (end ? !endAllowed(server) : !netherAllowed(server)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void create(PortalCreateEvent event) {
        // END_PLATFORM is judged only by endAllowed, and every other creation reason only by
        // netherAllowed.
        if (!netherAllowed(server) && event.getReason() != PortalCreateEvent.CreateReason.END_PLATFORM) event.setCancelled(true);
        else if (event.getReason() == PortalCreateEvent.CreateReason.END_PLATFORM && !endAllowed(server)) event.setCancelled(true);
    }
}
