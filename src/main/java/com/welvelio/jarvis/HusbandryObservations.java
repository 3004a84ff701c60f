/*
 * Watches crafting, smoker output clicks and item pickups, and reports how many tagged husbandry
 * items a player actually gained to QuestObservations.husbandry. Craft and smoker events map the
 * item's ei-id to a husbandry kind and go through production, which counts that id now and again
 * one tick later and reports the positive difference. Pickups instead need a source marker that
 * parses as a UUID; that UUID becomes the observation reference, and after a report is accepted
 * the marker is stripped from the player's stacks and from any leftover ground item. The shared
 * pending set lets only one deferred check per player and key wait at a time.
 */
package com.welvelio.jarvis;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Smoker;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Records husbandry gathering and production for fauna quest observations.
 */
final class HusbandryObservations implements Listener {
private static final NamespacedKey ID = new NamespacedKey("executableitems","ei-id");
/**
 * Holds the marker string that pickup parses as a UUID and passes on as the observation reference.
 */
private static final NamespacedKey SOURCE = new NamespacedKey("welvelio","fauna_collect_source");
private static final Map<String,String> CRAFTS = Map.of("jerboa_hide_paste","husbandry_hide_paste",
 "spice_paste","husbandry_spice_paste","spice_cake","husbandry_spice_cake");
private static final Map<String,String> SMOKED = Map.of("jerboa_leather","husbandry_leather",
 "spice_bread","husbandry_spice_bread");
private static final Map<String,String> DROPS = Map.of("chukka_egg","husbandry_collect_egg",
 "jerboa_hide","husbandry_collect_hide");
private final JavaPlugin plugin; private final QuestObservations observations; private final String server;
/**
 * Tokens are "playerUuid:id" or "playerUuid:marker"; each is added before a task is scheduled and
 * removed inside it, so a repeat event for the same key before that task runs is ignored.
 */
private final Set<String> pending = new HashSet<>();
HusbandryObservations(JavaPlugin plugin, QuestObservations observations, String server){this.plugin=plugin;
 this.observations=observations; this.server=server; Bukkit.getPluginManager().registerEvents(this,plugin);}
/**
 * Each condition must hold: server name "arrakis", the config flag (false when absent), online,
 * alive, survival or adventure mode, and a world named arrakis in any case; the deferred tasks
 * call this again because any of these can change within a tick.
 */
private boolean enabled(Player p){return server.equals("arrakis")&&plugin.getConfig().getBoolean(
 "fauna-quest-observations-enabled",false)&&p.isOnline()&&!p.isDead()&&(p.getGameMode()==GameMode.SURVIVAL||
 p.getGameMode()==GameMode.ADVENTURE)&&p.getWorld().getName().equalsIgnoreCase("arrakis");}
static String itemId(ItemStack item){return item==null||item.isEmpty()||!item.hasItemMeta()?null:item.getItemMeta()
 .getPersistentDataContainer().get(ID,PersistentDataType.STRING);}
private static String source(ItemStack item){return item==null||item.isEmpty()||!item.hasItemMeta()?null:item.getItemMeta()
 .getPersistentDataContainer().get(SOURCE,PersistentDataType.STRING);}
/**
 * Adds the cursor stack to the storage slots, so a result still held on the cursor after a click
 * counts as gained.
 */
private static int count(Player p,String id){int n=0;for(ItemStack item:p.getInventory().getStorageContents()){
 if(id.equals(itemId(item)))n+=item.getAmount();} ItemStack c=p.getItemOnCursor();
 if(id.equals(itemId(c)))n+=c.getAmount(); return n;}
/**
 * Unlike count, sums only storage slots and skips the cursor.
 */
private static int countSource(Player p,String marker){int n=0;for(ItemStack item:p.getInventory().getStorageContents())
 if(marker.equals(source(item)))n+=item.getAmount();return n;}
private static void clearSource(ItemStack item){
	if(item==null||item.isEmpty()||!item.hasItemMeta()){
		return;
	}
 ItemMeta meta=item.getItemMeta();
 meta.getPersistentDataContainer().remove(SOURCE);
 item.setItemMeta(meta);
}

private void production(Player p,Cancellable event,String id,String kind){
	if(kind==null||!enabled(p)){
		return;
	}
 // The result has not moved yet at MONITOR priority, so the gain is measured on the next tick;
 // e.g. 3 before and 5 after reports 2, and a shift-click gain of 100 is capped at 64.
 String token=p.getUniqueId()+":"+id; if(!pending.add(token))return; int before=count(p,id); UUID world=p.getWorld().getUID();
 // A fresh random reference is made for each production event.
 UUID reference=UUID.randomUUID();
 Bukkit.getScheduler().runTask(plugin,()->{pending.remove(token); if(!event.isCancelled()&&enabled(p)&&p.getWorld().getUID().equals(world)){
  int delta=count(p,id)-before; if(delta>0)observations.husbandry(p,kind,reference,Math.min(delta,64));}});
}

@EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
public void craft(CraftItemEvent event){
	if(!(event.getWhoClicked() instanceof Player p)){
		return;
	}
 String id=itemId(event.getCurrentItem());
 if(id!=null&&CRAFTS.containsKey(id)){
	 production(p,event,id,CRAFTS.get(id));
 }
}

@EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
public void extract(InventoryClickEvent event){
 // Raw slot 2 of a smoker view is its result slot, so only clicks taking smoked output get
 // through.
 if(!(event.getWhoClicked() instanceof Player p)||event.getRawSlot()!=2||
  !(event.getView().getTopInventory().getHolder() instanceof Smoker)){
	 return;
 }
 String id=itemId(event.getCurrentItem());
 if(id!=null&&SMOKED.containsKey(id)){
	 production(p,event,id,SMOKED.get(id));
 }
}

@EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
public void pickup(EntityPickupItemEvent event){
	if(!(event.getEntity() instanceof Player p)||!enabled(p)){
		return;
	}
 ItemStack item=event.getItem().getItemStack(); String id=itemId(item),marker=source(item);
 if(id==null||marker==null||!DROPS.containsKey(id)){
	 return;
 }
 UUID reference;
 try{
	 reference=UUID.fromString(marker);
 }catch(IllegalArgumentException invalid){
	 return;
 }
 // amount is what was actually taken from the ground stack; a stack of 10 with 4 remaining gives
 // 6.
 String token=p.getUniqueId()+":"+marker; if(!pending.add(token))return; int before=countSource(p,marker),
  amount=item.getAmount()-event.getRemaining(); UUID world=p.getWorld().getUID();
 Bukkit.getScheduler().runTask(plugin,()->{pending.remove(token); if(event.isCancelled()||!enabled(p)||
  !p.getWorld().getUID().equals(world)) return; int rewardable=Math.min(amount,countSource(p,marker)-before);
  // Markers are cleared only when husbandry returns true, so a refused report leaves the items
  // eligible.
  if(rewardable<=0||!observations.husbandry(p,DROPS.get(id),reference,Math.min(rewardable,64)))return;
  // getSize covers every slot of the player inventory, not just storage, so no marked stack keeps
  // the marker.
  for(int i=0;i<p.getInventory().getSize();i++){ItemStack stack=p.getInventory().getItem(i);
	  if(marker.equals(source(stack))){clearSource(stack); p.getInventory().setItem(i,stack);}}
  // After a partial pickup the ground item is still valid and its remaining stack loses the marker
  // too.
  if(event.getItem().isValid()){ItemStack rest=event.getItem().getItemStack(); if(marker.equals(source(rest))){
   clearSource(rest); event.getItem().setItemStack(rest);}}});
}
}
