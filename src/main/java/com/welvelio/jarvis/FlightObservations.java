/*
 * Watches pickups, furnace extractions, crafts and item frames, maps qualifying items to flight
 * metric names through metric, and reports quantities to QuestObservations.flight. Pickup and
 * craft handlers snapshot the inventory count and check it again one tick later, so only items
 * that really arrived are credited. Frames hung or filled by players are marked, and elytra
 * dropped from other End frames are stamped so that picking them up counts as an End acquisition.
 */
package com.welvelio.jarvis;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class FlightObservations implements Listener {
    /**
     * crafts holds player:material keys whose next-tick recount is still pending.
     */
    private final Plugin plugin; private final QuestObservations observations; private final String server; private final Set<String> crafts = new HashSet<>();
    /**
     * PLACED marks frames that players hung or filled; END_PROOF on a dropped elytra holds the
     * UUID of the End frame it came from.
     */
    private static final NamespacedKey PLACED = new NamespacedKey("welvelio","player_elytra_frame"); private static final NamespacedKey END_PROOF = new NamespacedKey("welvelio","end_ship_elytra");
    FlightObservations(Plugin plugin, QuestObservations observations, String server){this.plugin=plugin; this.observations=observations; this.server=server; Bukkit.getPluginManager().registerEvents(this,plugin);}
    /**
     * Creative and spectator players, and dead or offline ones, earn nothing.
     */
    private boolean eligible(Player p){return p.isOnline()&&!p.isDead()&&(p.getGameMode()==GameMode.SURVIVAL||p.getGameMode()==GameMode.ADVENTURE);}
    /**
     * For giedi-prime in the Nether, NETHERITE_SCRAP gives flight_scrap only from a furnace, while
     * ANCIENT_DEBRIS gives flight_debris only from other sources.
     */
    static String metric(String server, World.Environment dimension, Material item, boolean furnace){
        if(server.equals("giedi-prime")&&dimension==World.Environment.NETHER) return switch(item){case ANCIENT_DEBRIS->furnace?null:"flight_debris";case NETHERITE_SCRAP->furnace?"flight_scrap":null;case GOLD_INGOT->"flight_gold";case NETHERITE_INGOT->furnace?null:"flight_netherite";default->null;};
        // The Nether case above returns even when the result is null, so every other non-overworld
        // case, the End included, earns nothing.
        if(dimension!=World.Environment.NORMAL) return null;
        if(server.equals("kaitain")&&furnace&&item==Material.IRON_INGOT) return "flight_iron";
        if(!furnace&&server.equals("caladan")&&item==Material.PHANTOM_MEMBRANE) return "flight_membrane";
        if(!furnace&&server.equals("sigma-draconis-iv")&&item==Material.DIAMOND) return "flight_diamond";
        return null;
    }
    private static int count(Player p, Material type){int n=0; for(ItemStack i:p.getInventory().getStorageContents()) if(i!=null&&i.getType()==type) n+=i.getAmount(); ItemStack cursor=p.getItemOnCursor(); if(cursor.getType()==type) n+=cursor.getAmount(); return n;}
    /**
     * Zero or negative gains send nothing, and a gain of 70 is reported as 64.
     */
    private void credit(Player p,String metric,int quantity,UUID id,String route){if(quantity>0&&eligible(p)) observations.flight(p,metric,Math.min(64,quantity),id,route);}
    /**
     * Netherite ingots never count on pickup, so they count only through crafting.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void pickup(EntityPickupItemEvent e){if(!(e.getEntity() instanceof Player p)||!eligible(p)) return; ItemStack stack=e.getItem().getItemStack(); String metric=metric(server,p.getWorld().getEnvironment(),stack.getType(),false); if(stack.getType()==Material.NETHERITE_INGOT) metric=null;
        // END_PROOF, set by shipFrame, turns an elytra picked up in the End into
        // flight_elytra_acquired.
        String end=e.getItem().getPersistentDataContainer().get(END_PROOF,PersistentDataType.STRING); if(stack.getType()==Material.ELYTRA&&p.getWorld().getEnvironment()==World.Environment.THE_END&&end!=null) metric="flight_elytra_acquired"; if(metric==null) return;
        // The same item entity, player and objective always give the same id. A stack of 10 with 2
        // remaining gives an amount of 8.
        String objective=metric; Material type=stack.getType(); int before=count(p,type); int amount=stack.getAmount()-e.getRemaining(); UUID world=p.getWorld().getUID(); UUID id=UUID.nameUUIDFromBytes(("flight-pickup:"+e.getItem().getUniqueId()+":"+p.getUniqueId()+":"+objective).getBytes(StandardCharsets.UTF_8));
        // On the next tick, with before at 5 and a count of 13, 8 is credited; a smaller gain
        // lowers the credit, and a change of world cancels it.
        Bukkit.getScheduler().runTask(plugin,()->{if(!e.isCancelled()&&p.getWorld().getUID().equals(world)) credit(p,objective,Math.min(amount,count(p,type)-before),id,objective.equals("flight_elytra_acquired")?"end":null);});}
    /**
     * Each extraction gets a random id and the event's own amount, with no recount.
     */
    @EventHandler(priority=EventPriority.MONITOR) public void furnace(FurnaceExtractEvent e){Player p=e.getPlayer(); if(!eligible(p)) return; String metric=metric(server,p.getWorld().getEnvironment(),e.getItemType(),true); if(metric!=null) credit(p,metric,e.getItemAmount(),UUID.randomUUID(),null);}
    /**
     * Only the recipe keyed CraftedFlight.KEY makes an elytra count, because metric returns null
     * for elytra.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void craft(CraftItemEvent e){if(!(e.getWhoClicked() instanceof Player p)||!eligible(p)) return; Material type=e.getRecipe().getResult().getType(); String metric=type==Material.ELYTRA&&e.getRecipe() instanceof Keyed k&&CraftedFlight.KEY.equals(k.getKey())?"flight_crafted":metric(server,p.getWorld().getEnvironment(),type,false);
        // A second craft event for the same player and material before the recount runs is
        // dropped; the recount then credits the whole inventory gain from both crafts.
        if((type!=Material.GOLD_INGOT&&type!=Material.NETHERITE_INGOT&&type!=Material.ELYTRA)||metric==null||!crafts.add(p.getUniqueId()+":"+type)) return; int before=count(p,type); UUID world=p.getWorld().getUID(); UUID id=UUID.randomUUID(); Bukkit.getScheduler().runTask(plugin,()->{crafts.remove(p.getUniqueId()+":"+type); if(!e.isCancelled()&&p.getWorld().getUID().equals(world)) credit(p,metric,count(p,type)-before,id,null);});}
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void place(HangingPlaceEvent e){if(e.getEntity() instanceof ItemFrame frame) frame.getPersistentDataContainer().set(PLACED,PersistentDataType.BYTE,(byte)1);}
    /**
     * Putting an elytra by hand into an empty frame also marks that frame, whoever hung it.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void fill(PlayerInteractEntityEvent e){if(e.getRightClicked() instanceof ItemFrame f&&f.getItem().isEmpty()&&e.getPlayer().getInventory().getItem(e.getHand()).getType()==Material.ELYTRA) f.getPersistentDataContainer().set(PLACED,PersistentDataType.BYTE,(byte)1);}
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true) public void shipFrame(EntityDamageByEntityEvent e){if(!(e.getEntity() instanceof ItemFrame f)||f.getWorld().getEnvironment()!=World.Environment.THE_END||f.getItem().getType()!=Material.ELYTRA||f.getPersistentDataContainer().has(PLACED)) return; if(!(e.getDamager() instanceof Player p)||!eligible(p)) return;
        // Entities already within two blocks on each axis are recorded, so only items that appear
        // after the hit get stamped.
        Location location=f.getLocation(); HashSet<UUID> existing=new HashSet<>(); for(Entity entity:location.getWorld().getNearbyEntities(location,2,2,2)) existing.add(entity.getUniqueId());
        // A frame that still holds its elytra dropped nothing, so it is skipped.
        Bukkit.getScheduler().runTask(plugin,()->{if(f.isValid()&&f.getItem().getType()==Material.ELYTRA) return; for(Entity nearby:location.getWorld().getNearbyEntities(location,2,2,2)) if(nearby instanceof Item item&&!existing.contains(item.getUniqueId())&&item.getItemStack().getType()==Material.ELYTRA) item.getPersistentDataContainer().set(END_PROOF,PersistentDataType.STRING,f.getUniqueId().toString());});}
}
