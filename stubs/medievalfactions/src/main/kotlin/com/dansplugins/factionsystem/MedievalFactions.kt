// Stand-in of the MedievalFactions plug-in: only what JarvisTranslator calls, written from its callers.
// Factions, players, relations and claims live in memory while the plug-in is enabled.
package com.dansplugins.factionsystem

import com.dansplugins.factionsystem.faction.MfFlags
import com.dansplugins.factionsystem.player.MfPlayer
import com.dansplugins.factionsystem.service.Failure
import com.dansplugins.factionsystem.service.Services
import com.dansplugins.factionsystem.service.Success
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID

class MedievalFactions : JavaPlugin(), Listener {
    lateinit var services: Services
        private set
    val flags = MfFlags()
    /** Power of a player seen for the first time. */
    val initialPower = 5.0

    override fun onEnable() {
        services = Services(this)
        getServer().getPluginManager().registerEvents(this, this)
        getCommand("mf")!!.setExecutor { sender, _, _, args -> command(sender, args) }
    }

    /** "mf power set <player uuid> <power>" fixes a player's power; anything else shows the usage. */
    private fun command(sender: CommandSender, args: Array<String>): Boolean {
        if (args.size != 4 || args[0] != "power" || args[1] != "set") return false
        val id = UUID.fromString(args[2]).toString(); val power = args[3].toDouble()
        val players = services.playerService
        val player = players.getPlayerByPlayerId(id) ?: MfPlayer(this, id, null, null)
        when (val saved = players.save(player.copy(power = power, fixedPower = power))) {
            is Success -> sender.sendMessage("Power of $id set to $power.")
            is Failure -> sender.sendMessage("Power of $id unchanged: ${saved.reason}")
        }
        return true
    }

    /** Claimed land can be broken only by members of the faction that holds it. */
    @EventHandler(ignoreCancelled = true)
    fun onBlockBreak(event: BlockBreakEvent) {
        val block = event.getBlock()
        val claim = services.claimService.getClaim(block.getWorld().getUID(), block.getX() shr 4, block.getZ() shr 4) ?: return
        val faction = services.factionService.getFactionByFactionId(claim.factionId) ?: return
        if (faction.members.none { it.playerId == event.getPlayer().getUniqueId().toString() }) {
            event.setCancelled(true); event.getPlayer().sendMessage("This land belongs to ${faction.name}.")
        }
    }

    /** Members of one faction cannot hurt each other. */
    @EventHandler(ignoreCancelled = true)
    fun onPlayerDamage(event: EntityDamageByEntityEvent) {
        val victim = event.getEntity() as? Player ?: return
        val attacker = event.getDamager() as? Player ?: return
        val faction = services.factionService.getFactionByPlayerId(victim.getUniqueId().toString()) ?: return
        if (faction.members.any { it.playerId == attacker.getUniqueId().toString() }) event.setCancelled(true)
    }
}
