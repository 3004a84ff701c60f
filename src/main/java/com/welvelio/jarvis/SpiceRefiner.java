/*
 * Runs the spice refinery turn-in at a smuggler NPC and reports its results as quest observations.
 * Both the introduction and the refine step require the player to stand near a tagged NPC. Execute
 * also checks a JSON permit against that player, server, NPC and the clock before the exchange
 * inventory refines. The reward stack comes from an external item plugin reached by reflection,
 * and each receipt is reported to the observations, both when it is new and when it is replayed on
 * join.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class SpiceRefiner implements Listener {
    private final Plugin plugin;
    private final ExchangeInventory inventory;
    private final QuestObservations observations;
    private final String server;
    private static final NamespacedKey SMUGGLER = new NamespacedKey("dunecore", "smuggler");
    SpiceRefiner(Plugin plugin, ExchangeInventory inventory, QuestObservations observations, String server) {
        this.plugin=plugin; this.inventory=inventory; this.observations=observations; this.server=server;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    /** Returns the nearest Smuggler NPC required to open and finish the refinery turn-in. */
    UUID nearby(Player player) {
        // Every failed precondition gives the same message: the server and world must both be
        // arrakis and the world an overworld, and the player must be online, alive and in survival
        // or adventure.
        if(!Bukkit.isPrimaryThread() || !server.equals("arrakis") || player.getWorld().getEnvironment()!=World.Environment.NORMAL || !player.getWorld().getName().equals("arrakis")
            || !player.isOnline() || player.isDead() || (player.getGameMode()!=GameMode.SURVIVAL && player.getGameMode()!=GameMode.ADVENTURE))
            throw new IllegalArgumentException("Visit an Arrakis Smuggler, then open this quest at the NPC.");
        // Looks within 5 blocks horizontally and 3 vertically for living entities carrying the
        // smuggler byte, returns the closest by squared distance, and throws if there is none.
        return player.getNearbyEntities(5,3,5).stream().filter(e->e instanceof LivingEntity && e.getPersistentDataContainer().has(SMUGGLER,PersistentDataType.BYTE))
            .min(Comparator.comparingDouble(e->e.getLocation().distanceSquared(player.getLocation()))).map(Entity::getUniqueId)
            .orElseThrow(()->new IllegalArgumentException("Stand near an Arrakis Smuggler to refine spice."));
    }
    /** Requires Esmar Tuek nearby in the lobby (a Smuggler elsewhere), then records the introduction. */
    void introduce(Player player) {
        // On the lobby server the required NPC is the lobby quest character in guild_lobby;
        // elsewhere nearby applies, which throws unless the server is arrakis.
        if (server.equals("lobby")) {
            boolean near=Bukkit.isPrimaryThread()&&player.isOnline()&&!player.isDead()&&(player.getGameMode()==GameMode.SURVIVAL||player.getGameMode()==GameMode.ADVENTURE)
                &&player.getWorld().getName().equals("guild_lobby")&&player.getNearbyEntities(5,3,5).stream().anyMatch(e->e instanceof LivingEntity && "esmar_tuek"
                .equals(e.getPersistentDataContainer().get(new NamespacedKey("welvelio","quest_character"),PersistentDataType.STRING)));
            if(!near) throw new IllegalArgumentException("Stand near Esmar Tuek in the Guild lobby.");
        }
        else nearby(player);
        observations.smugglerIntroduction(player);
    }
    void execute(Player player, JsonObject permit) throws Exception {
        // The NPC is found before the permit is read, so npcUuid must name the closest smuggler
        // right now; a malformed requestId throws before the other checks.
        UUID npc=nearby(player); UUID request=UUID.fromString(permit.get("requestId").getAsString());
        // All permit checks share one message; expiresAt is compared with current epoch
        // milliseconds, so an expiry equal to now still passes.
        if(!permit.get("ok").getAsBoolean()||!permit.get("allowed").getAsBoolean()||!"prepare_refine".equals(permit.get("action").getAsString())
            ||!player.getUniqueId().toString().equals(permit.get("playerUuid").getAsString())
            ||!server.equals(permit.get("server").getAsString())||!npc.toString().equals(permit.get("npcUuid").getAsString())
            ||permit.get("expiresAt").getAsLong()<System.currentTimeMillis())
            throw new IllegalArgumentException("Reopen the refiner quest to confirm this turn-in.");
        String quest=permit.get("definitionId").getAsString();
        if(!Set.of("POL-ELYTRA-REFINE","POL-ELYTRA-CONTAMINATE","POL-SPICE-UPGRADE-REFINE","POL-SPICE-UPGRADE-CONTAMINATE").contains(quest))
            throw new IllegalArgumentException("Unsupported spice turn-in");
        // Only the two CONTAMINATE quests yield polluted refined spice; the other two yield plain
        // refined spice.
        boolean contaminated = quest.endsWith("CONTAMINATE");
        // The reward is built before refine is called, so an unavailable item plugin fails the
        // turn-in before refine runs.
        ExchangeInventory.Refined receipt = inventory.refine(player,request,contaminated,build(player,contaminated?"polluted_refined_spice":"refined_spice"));
        emit(player,receipt);
    }
    private ItemStack build(Player player,String id) throws Exception {
        Plugin score=Bukkit.getPluginManager().getPlugin("SCore"), exec=Bukkit.getPluginManager().getPlugin("ExecutableItems");
        if(score==null||exec==null||!score.isEnabled()||!exec.isEnabled()) throw new IllegalStateException("ExecutableItems is unavailable");
        ClassLoader loader=score.getClass().getClassLoader();
        Class<?> api=loader.loadClass("com.ssomar.score.api.executableitems.ExecutableItemsAPI"), managerType=loader.loadClass("com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface"), itemType=loader.loadClass("com.ssomar.score.api.executableitems.config.ExecutableItemInterface");
        Object manager=api.getMethod("getExecutableItemsManager").invoke(null);
        @SuppressWarnings("unchecked") Optional<Object> definition=(Optional<Object>)managerType.getMethod("getExecutableItem",String.class).invoke(manager,id);
        if(definition.isEmpty()) throw new IllegalStateException("Spice item definition is unavailable");
        ItemStack built=(ItemStack)itemType.getMethod("buildItem",int.class,Optional.class,Optional.class).invoke(definition.get(),1,Optional.empty(),Optional.ofNullable(player));
        // The built item must still be orange dye, the same material the spice block recipe takes
        // as its ingredient.
        if(built.getType()!=Material.ORANGE_DYE) throw new IllegalStateException("Spice item definition changed");
        return built;
    }
    private void emit(Player p,ExchangeInventory.Refined receipt) {
        // The receipt's own id and occurrence time are passed rather than the current time, so a
        // replayed receipt reports the same values.
        observations.flightAt(p,receipt.contaminated()?"flight_contaminated":"flight_refined",
            2,receipt.id(),null,receipt.occurredAt());
    }
    @EventHandler public void join(PlayerJoinEvent e) {
        if(!server.equals("arrakis")) return;
        // The 100-tick delay is about five seconds at the normal 20 ticks per second, so the
        // player's presence in arrakis is checked again inside the task.
        Bukkit.getScheduler().runTaskLater(plugin,()->{
            Player p=e.getPlayer(); if(!p.isOnline()||!p.getWorld().getName().equals("arrakis")) return;
            // A failure while loading or emitting receipts is only logged, and a later join on
            // arrakis runs the replay again.
            try{for(ExchangeInventory.Refined receipt:inventory.refinedReceipts(p)) emit(p,receipt);}
            catch(Exception failure){plugin.getLogger().warning("Spice turn-in receipts remain available for retry.");}
        },100L);
    }
}
