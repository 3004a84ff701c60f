/*
 * Applies and removes player bans either locally, through the server's profile ban list, or
 * network-wide, through a BanStore used from a two-thread worker pool. Commands resolve a name or
 * UUID first. banScoped and unbanScoped then move between the server thread, where permissions and
 * Bukkit state are checked, and the worker, where storage and LuckPerms lookups run; permission is
 * checked again just before each storage write. The login listener and a two-second poll both ask
 * the store and refuse or kick banned players, and while storage cannot answer they refuse or kick
 * players instead. A per-actor busy set limits each staff member to one pending action.
 */
package com.welvelio.ban;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.OfflinePlayer;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;

/**
 * One instance serves as plugin, event listener, command executor and tab completer for both
 * duneban and duneunban.
 */
public final class DuneBan extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
 /**
  * Outcome of a moderation action; message is sent to the actor as it stands, whether ok is true
  * or false.
  */
 public record Result(boolean ok,String message) {}
 /**
  * One row of listBans. created and expires are text: local rows use ISO-8601 instants, or
  * "forever" when no expiry is set. source is the server-id for local rows and "network" for
  * stored ones.
  */
 public record BanView(UUID uuid,String name,String reason,String created,String expires,String source) {}
 /**
  * Two daemon threads carry storage, LuckPerms and HTTP work so none of it blocks the server
  * thread; as daemons they do not keep the JVM alive at shutdown.
  */
 private final ExecutorService worker=Executors.newFixedThreadPool(2,r->{Thread t=new Thread(r,"DuneBan-storage");t.setDaemon(true);return t;});
 /**
  * Actor UUIDs with an action in flight. add fails for a second concurrent action, and the entry
  * is removed when the action's future completes, whether it succeeds or fails.
  */
 private final Set<UUID> busy=ConcurrentHashMap.newKeySet();
 /**
  * Exact-case names learned from the profile API in resolve. verifiedName reads them when the
  * server knows no valid name for a UUID.
  */
 private final Map<UUID,String> verifiedNames=new ConcurrentHashMap<>();
 /**
  * Set while a poll is outstanding, so timer ticks that arrive before the previous storage query
  * finishes are skipped.
  */
 private final AtomicBoolean polling=new AtomicBoolean();
 /**
  * store and ready are written on the worker during startup and read from login, worker and server
  * threads, hence volatile; ready becomes true only after initialize succeeds. source is the
  * validated server-id stamped on local bans.
  */
 private volatile BanStore store;private volatile boolean ready;private String source;private Thread serverThread;
 /**
  * Shared fail-closed message for logins and online players when storage cannot answer.
  */
 private static final Component UNAVAILABLE=Component.text("Oasis Network moderation verification is temporarily unavailable. Please reconnect shortly.");
 /**
  * Only these six ids pass; null or any other text returns false, which makes onEnable throw.
  */
 static boolean validServer(String id){return id!=null&&Set.of("arrakis","kaitain","giedi_prime","caladan","sigma_draconis_iv","lobby").contains(id);}
 /**
  * An unknown server-id aborts enabling. The captured thread is what onServerThread() compares against.
  */
 public void onEnable(){serverThread=Thread.currentThread();saveDefaultConfig();source=getConfig().getString("server-id","arrakis");if(!validServer(source))throw new IllegalStateException("Invalid fixed server-id");getServer().getPluginManager().registerEvents(this,this);for(String name:List.of("duneban","duneunban")){getCommand(name).setExecutor(this);getCommand(name).setTabCompleter(this);}
 // Database settings come from this plugin's config first; the core plugin is looked up only as a
 // fallback source.
 FileConfiguration c=getConfig();Plugin core=getServer().getPluginManager().getPlugin("DuneCore");
 // The fallback applies only when this plugin's URL is blank, and then all three values come from
 // the core plugin together, so settings from two configs are never mixed.
 String url=c.getString("database.jdbc-url","");String u=c.getString("database.username","");String p=c.getString("database.password","");if(url.isBlank()&&core instanceof JavaPlugin jp){url=jp.getConfig().getString("database.jdbc-url","");u=jp.getConfig().getString("database.username","");p=jp.getConfig().getString("database.password","");}
 // A constructor failure leaves store null and an initialize failure leaves ready false. In either
 // case login and pollOnline treat storage as unavailable and keep refusing players.
 try{store=new BanStore(url,u,p);worker.execute(()->{try{store.initialize();ready=true;getLogger().info("Network ban storage ready.");}catch(Exception e){getLogger().severe("Network ban storage unavailable. Global verification remains fail-closed.");}});}catch(Exception e){getLogger().severe("Private database settings required. Global verification remains fail-closed.");}
 // Polls every 40 ticks, which is two seconds at the normal 20 ticks per second, after a first
 // delay of the same length.
 getServer().getScheduler().runTaskTimer(this,()->pollOnline(),40L,40L);
 }
 /**
  * Clearing ready first makes later readiness checks report storage as unavailable; shutdownNow
  * then interrupts running worker tasks and drops queued ones.
  */
 public void onDisable(){ready=false;worker.shutdownNow();}
 /**
  * Runs operation on the server thread and exposes its value or exception as a future. On the
  * captured thread it runs inline; otherwise it is scheduled for the next tick. A disabled plugin
  * completes the future exceptionally instead of running the operation.
  */
 private <T> CompletableFuture<T> onServerThread(Supplier<T> operation){CompletableFuture<T> f=new CompletableFuture<>();Runnable r=()->{try{if(!isEnabled())throw new IllegalStateException("Plugin unavailable");f.complete(operation.get());}catch(Throwable e){f.completeExceptionally(e);}};if(Thread.currentThread()==serverThread)r.run();else getServer().getScheduler().runTask(this,r);return f;}
 /**
  * Builds permission nodes, e.g. node("unban","global") gives "dune.unban.global".
  */
 private static String node(String action,String scope){return "dune."+action+"."+scope;}
 /**
  * Besides holding the node, the actor must still be online and be the same Player object the
  * server returns for that UUID, so a reference kept from before a relog fails. It throws
  * IllegalArgumentException so that failure() shows the node to the actor.
  */
 private void requirePermission(Player actor,String action,String scope){if(actor==null||!actor.isOnline()||getServer().getPlayer(actor.getUniqueId())!=actor||!actor.hasPermission(node(action,scope)))throw new IllegalArgumentException("Current permission required: "+node(action,scope));}
 /**
  * The protected flag comes from the LuckPerms result for an offline target or from the live
  * permissions of an online target. BanRules.target receives both UUIDs, the target's op status
  * and that flag.
  */
 private void guard(Player actor,UUID target,String scope,boolean offlineProtected){requirePermission(actor,"ban",scope);Player online=getServer().getPlayer(target);BanRules.target(actor.getUniqueId(),target,getServer().getOfflinePlayer(target).isOp(),offlineProtected||(online!=null&&(online.hasPermission("dune.ban.protected")||online.hasPermission("dune.moderation.protected"))));}
 /**
  * An online target yields false here because guard reads its live permissions later. For an
  * offline target, LuckPerms loads the user on the worker with a five-second limit. A timeout or
  * any error becomes an IllegalArgumentException, so the actor sees the reason and the ban stops.
  */
 private CompletableFuture<Boolean> protectedOffline(UUID target){return onServerThread(()->getServer().getPlayer(target)!=null).thenCompose(online->{if(online)return CompletableFuture.completedFuture(false);return CompletableFuture.supplyAsync(()->{try{User user=LuckPermsProvider.get().getUserManager().loadUser(target).get(5,TimeUnit.SECONDS);CachedPermissionData data=user.getCachedData().getPermissionData();return data.checkPermission("dune.ban.protected").asBoolean()||data.checkPermission("dune.moderation.protected").asBoolean();}catch(Exception e){throw new CompletionException(new IllegalArgumentException("Offline protection could not be verified. No punishment was applied."));}},worker);});}
 /**
  * Unwraps nested CompletionException and ExecutionException layers down to the root cause. For
  * example, a CompletionException wrapping IllegalArgumentException("Choose a player.") becomes
  * Result(false,"Choose a player."), while any other exception type yields the generic refresh
  * notice.
  */
 private static Result failure(Throwable error){Throwable e=error;while(e.getCause()!=null&&(e instanceof CompletionException||e instanceof ExecutionException))e=e.getCause();return new Result(false,e instanceof IllegalArgumentException?e.getMessage():"The action could not be confirmed. Refresh the ban list before retrying.");}
 /**
  * Argument checks run before busy is taken, so a rejected call never blocks the actor. On the
  * server thread come guard and the name check. A local ban is then added with no expiry when
  * duration is null, confirmed with isBanned, and the target is kicked. A global ban only requires
  * ready storage at that step; the store write runs on the worker after permission is confirmed
  * again on the server thread. Every failure becomes a Result, and busy is released in every
  * outcome.
  */
 public CompletableFuture<Result> banScoped(Player actor,UUID target,String reason,Duration duration,String scope){try{BanRules.scope(scope);reason=BanRules.reason(reason);BanRules.duration(duration);if(actor==null||target==null)throw new IllegalArgumentException("Choose a player.");}catch(Exception e){return CompletableFuture.completedFuture(failure(e));}if(!busy.add(actor.getUniqueId()))return CompletableFuture.completedFuture(new Result(false,"Another moderation action is pending."));String finalReason=reason;return protectedOffline(target).thenCompose(protectedTarget->onServerThread(()->{guard(actor,target,scope,protectedTarget);String name=verifiedName(target);if(scope.equals("local")&&name==null)throw new IllegalArgumentException("Local bans require a verified player name. Select a known profile or use an exact Java username.");if(name==null)name=target.toString();if(scope.equals("local")){ProfileBanList list=(ProfileBanList)getServer().getBanList(BanList.Type.PROFILE);Player actual=getServer().getPlayer(target);PlayerProfile profile=actual!=null?actual.getPlayerProfile():getServer().createPlayerProfile(target,name);if(profile==null)throw new IllegalArgumentException("Verified player profile unavailable.");if(list.getBanEntry(profile)!=null)throw new IllegalArgumentException("A local ban already exists. Refresh its record.");Instant until=duration==null?null:Instant.now().plus(duration);list.addBan(profile,finalReason,until,actor.getName()+" [DuneBan:"+source+"]");if(!list.isBanned(profile))throw new IllegalStateException("Local ban unconfirmed");Player player=getServer().getPlayer(target);if(player!=null)player.kick(Component.text("Oasis Network local ban: "+finalReason+"\nScope: "+source+"\nAppeal: https://appeals.moderation-portal.example/appeal.php"));return name;}if(!ready||store==null)throw new IllegalArgumentException("Network ban storage is unavailable. No ban was applied.");return name;})).thenCompose(name->{if(scope.equals("local"))return CompletableFuture.completedFuture(new Result(true,"Local ban confirmed on "+source+"."));return CompletableFuture.supplyAsync(()->{try{onServerThread(()->{requirePermission(actor,"ban",scope);return null;}).join();BanRecord record=store.add(target,name,actor.getUniqueId(),actor.getName(),finalReason,BanRules.duration(duration),source);return new Result(true,"Network ban recorded. Reference: "+record.id());}catch(Exception e){throw new CompletionException(e);}},worker);}).exceptionally(DuneBan::failure).whenComplete((result,error)->busy.remove(actor.getUniqueId()));}
 /**
  * Local scope reads the profile ban list, skips entries without a UUID and shows the UUID when
  * the name is missing. Global scope returns null from the server-thread step to signal that
  * store.active() should be queried on the worker. Permission is checked again before rows are
  * returned. Failures surface as an exceptionally completed future, not as a Result.
  */
 public CompletableFuture<List<BanView>> listBans(Player actor,String scope){try{BanRules.scope(scope);}catch(Exception e){return CompletableFuture.failedFuture(e);}return onServerThread(()->{requirePermission(actor,"unban",scope);if(scope.equals("global")){if(!ready)throw new IllegalStateException("Storage unavailable");return null;}ProfileBanList list=(ProfileBanList)getServer().getBanList(BanList.Type.PROFILE);List<BanView> rows=new ArrayList<>();for(BanEntry<?> entry:list.getBanEntries()){if(entry.getBanTarget() instanceof PlayerProfile profile){UUID id=profile.getUniqueId();if(id==null)continue;String name=profile.getName();rows.add(new BanView(id,name==null?id.toString():name,entry.getReason(),entry.getCreated().toInstant().toString(),entry.getExpiration()==null?"forever":entry.getExpiration().toInstant().toString(),source));}}return rows;}).thenCompose(local->{if(local!=null)return CompletableFuture.completedFuture(local);return CompletableFuture.supplyAsync(()->{try{return store.active().stream().map(b->new BanView(b.player(),b.name(),b.reason(),b.createdText(),b.expiresText(),"network")).toList();}catch(Exception e){throw new CompletionException(e);}},worker);}).thenCompose(rows->onServerThread(()->{requirePermission(actor,"unban",scope);return rows;}));}
 /**
  * BanRules.created turns expectedCreated into a millisecond value. That value is compared with
  * the local entry's creation time or passed to store.remove, so a ban replaced since the actor
  * last listed it is not removed. Locally, a missing or changed entry is refused and the pardon is
  * confirmed with isBanned. Globally, false from the store yields an unsuccessful Result asking
  * for a refresh.
  */
 public CompletableFuture<Result> unbanScoped(Player actor,UUID target,String expectedCreated,String reason,String scope){long created;try{BanRules.scope(scope);BanRules.reason(reason);created=BanRules.created(expectedCreated);if(actor==null||target==null)throw new IllegalArgumentException("Choose a player.");}catch(Exception e){return CompletableFuture.completedFuture(failure(e));}if(!busy.add(actor.getUniqueId()))return CompletableFuture.completedFuture(new Result(false,"Another moderation action is pending."));return onServerThread(()->{requirePermission(actor,"unban",scope);if(scope.equals("global")){if(!ready)throw new IllegalStateException("Storage unavailable");return false;}ProfileBanList list=(ProfileBanList)getServer().getBanList(BanList.Type.PROFILE);PlayerProfile profile=getServer().createPlayerProfile(target);BanEntry<?> entry=list.getBanEntry(profile);if(entry==null)throw new IllegalArgumentException("That local ban is no longer present. Refresh first.");if(entry.getCreated().getTime()!=created)throw new IllegalArgumentException("The local ban changed. Refresh before removing it.");list.pardon(profile);if(list.isBanned(profile))throw new IllegalStateException("Local removal unconfirmed");return true;}).thenCompose(local->{if(local)return CompletableFuture.completedFuture(new Result(true,"Exact local ban removed."));return CompletableFuture.supplyAsync(()->{try{onServerThread(()->{requirePermission(actor,"unban",scope);return null;}).join();boolean removed=store.remove(target,created,actor.getUniqueId()+":"+actor.getName(),reason);return new Result(removed,removed?"Exact network ban removed.":"No current network ban matched. Refresh first.");}catch(Exception e){throw new CompletionException(e);}},worker);}).exceptionally(DuneBan::failure).whenComplete((result,error)->busy.remove(actor.getUniqueId()));}
 /**
  * Tries the server's offline-player name first, then names stored by resolve, then the LuckPerms
  * user manager's getUser. Each name must pass validName, and the method returns null when none
  * does or LuckPerms throws.
  */
 private String verifiedName(UUID target){String name=getServer().getOfflinePlayer(target).getName();if(validName(name))return name;if(verifiedNames!=null){name=verifiedNames.get(target);if(validName(name))return name;}try{User user=LuckPermsProvider.get().getUserManager().getUser(target);if(user==null||!validName(user.getUsername()))return null;return user.getUsername();}catch(Exception e){return null;}}
 /**
  * Accepts 1 to 40 letters, digits, underscores or dots, so "Steve_1" passes while null, "" or "a
  * b" fail.
  */
 private static boolean validName(String value){return value!=null&&value.matches("[A-Za-z0-9_.]{1,40}");}
 /**
  * Tries an exact online name, then a UUID in canonical form, then the server's cached offline
  * player, then the public profile API. A UUID string counts only if it matches its own toString
  * ignoring case; other strings that UUID.fromString parses go on to the username checks. The API
  * reply must be status 200, at most 4096 characters, and name the same user. Its 32 hex digits
  * are split 8-4-4-4-12, so "0123456789abcdef0123456789abcdef" becomes
  * "01234567-89ab-cdef-0123-456789abcdef".
  */
 private CompletableFuture<UUID> resolve(String name){Player online=getServer().getPlayerExact(name);if(online!=null)return CompletableFuture.completedFuture(online.getUniqueId());try{UUID explicit=UUID.fromString(name);if(explicit.toString().equalsIgnoreCase(name)){if(explicit.equals(new UUID(0,0)))return CompletableFuture.failedFuture(new IllegalArgumentException("Choose a nonzero Minecraft UUID."));return CompletableFuture.completedFuture(explicit);}}catch(IllegalArgumentException ignored){}try{BanRules.username(name);}catch(Exception e){return CompletableFuture.failedFuture(e);}OfflinePlayer cached=getServer().getOfflinePlayerIfCached(name);if(cached!=null&&cached.getName()!=null&&cached.getName().equalsIgnoreCase(name))return CompletableFuture.completedFuture(cached.getUniqueId());return CompletableFuture.supplyAsync(()->{try{HttpRequest request=HttpRequest.newBuilder(URI.create("https://api.mojang.com/users/profiles/minecraft/"+name)).timeout(Duration.ofSeconds(5)).GET().build();HttpResponse<String> response=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).followRedirects(HttpClient.Redirect.NEVER).build().send(request,HttpResponse.BodyHandlers.ofString());if(response.statusCode()!=200||response.body().length()>4096)throw new IllegalArgumentException();JsonObject json=JsonParser.parseString(response.body()).getAsJsonObject();String id=json.get("id").getAsString();if(!id.matches("[0-9a-fA-F]{32}")||!json.get("name").getAsString().equalsIgnoreCase(name))throw new IllegalArgumentException();UUID resolved=UUID.fromString(id.substring(0,8)+"-"+id.substring(8,12)+"-"+id.substring(12,16)+"-"+id.substring(16,20)+"-"+id.substring(20));if(verifiedNames!=null)verifiedNames.put(resolved,json.get("name").getAsString());return resolved;}catch(Exception e){throw new CompletionException(new IllegalArgumentException("Verified username lookup failed. No offline UUID was guessed."));}},worker);}
 /**
  * Only players may act. With no arguments, staff holding any of the four scope nodes are sent to
  * the core plugin's admin menu. Otherwise ban needs 3 arguments and unban 4, and the remaining
  * ones form the reason: "/duneban local Steve griefing spawn" gives "griefing spawn". Command
  * bans are permanent because duration is null. The result is sent on the server thread only if
  * the actor is still online.
  */
 @Override public boolean onCommand(CommandSender sender,Command command,String label,String[] args){if(!(sender instanceof Player actor)){sender.sendMessage("Use the authenticated staff game account or the private appeal provider.");return true;}boolean unban=command.getName().equals("duneunban");if(args.length==0){boolean permitted=Stream.of("dune.ban.local","dune.ban.global","dune.unban.local","dune.unban.global").anyMatch(actor::hasPermission);if(permitted&&actor.isOnline()&&getServer().getPlayer(actor.getUniqueId())==actor){Plugin core=getServer().getPluginManager().getPlugin("DuneCore");if(core==null||!core.isEnabled()||!actor.performCommand("dunecore:dune admin"))actor.sendMessage("The staff navigator is unavailable. Use the complete scoped command or retry shortly.");return true;}actor.sendMessage("A current scoped moderation permission is required.");return true;}if(args.length<(unban?4:3)){sender.sendMessage(unban?"/duneunban <local|global> <user> <created-ISO> <reason>":"/duneban <local|global> <user> <reason>");return true;}try{BanRules.scope(args[0]);requirePermission(actor,unban?"unban":"ban",args[0]);String reason=String.join(" ",Arrays.copyOfRange(args,unban?3:2,args.length));BanRules.reason(reason);resolve(args[1]).thenCompose(id->unban?unbanScoped(actor,id,args[2],reason,args[0]):banScoped(actor,id,reason,null,args[0])).exceptionally(DuneBan::failure).thenAccept(result->onServerThread(()->{if(actor.isOnline())actor.sendMessage(Component.text(result.message()));return null;}));}catch(Exception e){actor.sendMessage(Component.text(failure(e).message()));}return true;}
 /**
  * The first argument offers only the scopes the sender may use with this command. The second
  * offers online names that match the typed prefix in any case. Later arguments get no
  * suggestions.
  */
 @Override public List<String> onTabComplete(CommandSender sender,Command command,String label,String[] args){if(args.length==1)return List.of("local","global").stream().filter(s->sender.hasPermission(node(command.getName().equals("duneunban")?"unban":"ban",s))&&s.startsWith(args[0])).toList();if(args.length==2)return getServer().getOnlinePlayers().stream().map(Player::getName).filter(s->s.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).toList();return List.of();}
 /**
  * Runs at HIGHEST priority and skips logins that another handler has already refused. This event
  * arrives off the server thread, so store.find is called directly. Unready storage or any lookup
  * error refuses the login with the unavailable message; a stored ban refuses it with the ban's
  * notice.
  */
 @EventHandler(priority=EventPriority.HIGHEST) public void login(AsyncPlayerPreLoginEvent event){if(event.getLoginResult()!=AsyncPlayerPreLoginEvent.Result.ALLOWED)return;try{if(!ready||store==null)throw new IllegalStateException();BanRecord ban=store.find(event.getUniqueId());if(ban!=null)event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,Component.text(ban.notice()));}catch(Exception e){event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,UNAVAILABLE);}}
 /**
  * Takes a snapshot of online players, queries the store on the worker, then kicks on the server
  * thread. Players who left or relogged since the snapshot are skipped by comparing Player
  * objects. If the query failed, each remaining snapshot player is kicked with the unavailable
  * message. polling is reset after the server-thread step completes, or at once when nobody is
  * online.
  */
 private void pollOnline(){if(!polling.compareAndSet(false,true))return;Map<UUID,Player> online=new HashMap<>();for(Player player:getServer().getOnlinePlayers())online.put(player.getUniqueId(),player);if(online.isEmpty()){polling.set(false);return;}CompletableFuture.supplyAsync(()->{try{if(!ready||store==null)throw new IllegalStateException();return store.online(online.keySet());}catch(Exception e){throw new CompletionException(e);}},worker).whenComplete((bans,error)->onServerThread(()->{Map<UUID,BanRecord> records=new HashMap<>();if(bans!=null)for(BanRecord ban:bans)records.put(ban.player(),ban);for(var entry:online.entrySet()){Player current=entry.getValue();if(getServer().getPlayer(entry.getKey())!=current)continue;BanRecord ban=records.get(entry.getKey());if(error!=null)current.kick(UNAVAILABLE);else if(ban!=null)current.kick(Component.text(ban.notice()));}return null;}).whenComplete((ignored,ignoredError)->polling.set(false)));}
}
