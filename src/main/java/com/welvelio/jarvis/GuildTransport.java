/*
 * Moves players between servers with the proxy's Connect plugin message, but only after the guild
 * API answers. Each api.guild call runs off the main thread and its result is applied back on it,
 * and busy allows one outstanding return or arrival request per player. returnToGuild sends
 * players to the lobby, dispatch boards a ticket, and a join hook and a one-minute timer report
 * arrivals.
 */
package com.welvelio.jarvis;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Guild/Smuggler boarding: relays the player through the proxy once the passage is confirmed. */
final class GuildTransport implements Listener {
    /**
     * Hyphens become underscores, so giedi-prime matches the giedi_prime entry in the server
     * lists.
     */
    private final JavaPlugin plugin; private final SharedGameApi api; private final String server;
    /**
     * notified keeps the passage request ids already announced, so each arrival message is shown
     * once.
     */
    private final Set<UUID> busy=new HashSet<>(); private final Set<UUID> notified=new HashSet<>();
    /**
     * The BungeeCord channel has to be registered before any sendPluginMessage call below.
     */
    GuildTransport(JavaPlugin plugin,SharedGameApi api,String server){this.plugin=plugin;this.api=api;this.server=server.replace('-','_');Bukkit.getPluginManager().registerEvents(this,plugin);plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin,"BungeeCord");
        // After 60 ticks and then every 1200, arrival runs for every online player and an expire
        // request goes out asynchronously, with its errors ignored.
        Bukkit.getScheduler().runTaskTimer(plugin,()->{for(Player p:Bukkit.getOnlinePlayers())arrival(p); JsonObject q=new JsonObject();q.addProperty("action","expire");Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{try{api.guild(q);}catch(Exception ignored){}});},60L,1200L);}
    @EventHandler public void join(PlayerJoinEvent e){Bukkit.getScheduler().runTaskLater(plugin,()->arrival(e.getPlayer()),40L);}
    void returnToGuild(Player p){returnToGuild(p,false);}
    /**
     * Must be called on the main thread, and a player already in busy is ignored. Smuggler returns
     * leave out the destination.
     */
    void returnToGuild(Player p,boolean smuggler){if(!Bukkit.isPrimaryThread())throw new IllegalStateException("Request Guild return on the server thread"); if(!p.isOnline()||!busy.add(p.getUniqueId()))return;UUID id=p.getUniqueId();UUID world=p.getWorld().getUID();JsonObject q=new JsonObject();q.addProperty("action",smuggler?"smuggler_return":"travel_check");q.addProperty("uuid",id.toString());q.addProperty("sourceWorld",server);if(!smuggler)q.addProperty("destination","lobby");
        // A failed call leaves the result null, which shows the fallback message; nothing is
        // scheduled once the plugin is disabled. busy is cleared first, even if the player has
        // left. The transfer needs the same world, ok set to true and an expiresAt in the future.
        Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{JsonObject permit=null;try{permit=api.guild(q);}catch(Exception ignored){}JsonObject result=permit;if(!plugin.isEnabled())return;Bukkit.getScheduler().runTask(plugin,()->{busy.remove(id);if(!p.isOnline()||!p.getWorld().getUID().equals(world))return;if(result==null||!result.has("ok")||!result.get("ok").getAsBoolean()||!result.has("expiresAt")||result.get("expiresAt").getAsLong()<=System.currentTimeMillis()){p.sendMessage(result!=null&&result.has("message")?result.get("message").getAsString():"Guild return could not be confirmed. Please retry.");return;}try{ByteArrayOutputStream bytes=new ByteArrayOutputStream();DataOutputStream out=new DataOutputStream(bytes);out.writeUTF("Connect");out.writeUTF("lobby");p.closeInventory();p.sendPluginMessage(plugin,"BungeeCord",bytes.toByteArray());}catch(IOException failed){p.sendMessage("Guild return could not be sent. No fare was taken.");}});});}

    /**
     * Throws IOException unless the player is online in guild_lobby and the ticket is pending,
     * unexpired and bound for one of the five listed servers.
     */
    void dispatch(Player p,JsonObject ticket)throws IOException{if(!Bukkit.isPrimaryThread())throw new IllegalStateException("Transfer must run on the server thread");String target=ticket.get("destination").getAsString();if(!p.isOnline()||!p.getWorld().getName().equals("guild_lobby")||!ticket.get("state").getAsString().equals("pending")||ticket.get("expiresAt").getAsLong()<=System.currentTimeMillis()||!Set.of("caladan","giedi_prime","kaitain","sigma_draconis_iv","arrakis").contains(target))throw new IOException("Passage is no longer ready for boarding");
        // Record an Arrakis arrival permit for this player through DuneCore before the proxy transfer starts.
        if(target.equals("arrakis")&&(!ticket.has("smuggler")||!ticket.get("smuggler").getAsBoolean())){try{Plugin core=Bukkit.getPluginManager().getPlugin("DuneCore");if(core==null||!core.isEnabled())throw new IllegalStateException();Field field=core.getClass().getDeclaredField("sharedDatabase");field.setAccessible(true);Object db=field.get(core);if(db==null)throw new IllegalStateException();db.getClass().getMethod("issueArrakisPermit",UUID.class,long.class).invoke(db,p.getUniqueId(),ticket.get("expiresAt").getAsLong());}catch(ReflectiveOperationException|RuntimeException unavailable){throw new IOException("The Arrakis arrival permit could not be recorded",unavailable);}}
        // The message only asks the proxy to move the player, so no fare is charged here.
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();DataOutputStream out=new DataOutputStream(bytes);out.writeUTF("Connect");out.writeUTF(target);p.sendPluginMessage(plugin,"BungeeCord",bytes.toByteArray());p.sendMessage((ticket.has("smuggler")&&ticket.get("smuggler").getAsBoolean()?"Smuggler":"Spacing Guild")+" · transfer requested. The fare is collected only after arrival.");}
    /**
     * Only destination servers check arrivals. A returned passage's requestId goes into notified,
     * so repeated checks from the timer and the join hook announce it once.
     */
    private void arrival(Player p){if(!Set.of("caladan","giedi_prime","kaitain","sigma_draconis_iv","arrakis").contains(server)||!p.isOnline()||!busy.add(p.getUniqueId()))return;UUID id=p.getUniqueId();JsonObject q=new JsonObject();q.addProperty("action","arrive");q.addProperty("uuid",id.toString());q.addProperty("server",server);Bukkit.getScheduler().runTaskAsynchronously(plugin,()->{JsonObject result=null;try{result=api.guild(q);}catch(Exception ignored){}JsonObject response=result;if(!plugin.isEnabled())return;Bukkit.getScheduler().runTask(plugin,()->{busy.remove(id);if(response==null||!p.isOnline()||!response.has("passage")||response.get("passage").isJsonNull())return;JsonObject receipt=response.getAsJsonObject("passage");UUID key=UUID.fromString(receipt.get("requestId").getAsString());if(notified.add(key))p.sendMessage("J.A.R.V.I.S. · "+(receipt.has("smuggler")&&receipt.get("smuggler").getAsBoolean()?"Smuggler":"Guild")+" arrival confirmed. Fare paid from your central bank account.");});});}
}
