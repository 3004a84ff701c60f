// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.potion.PotionBrewer;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.Recipes;
import standin.Worlds;

/** The running server as the plug-ins see it; standin.StandInServer extends it with loading, console and ticks. */
public class Server {
    protected final PluginManager pluginManager = new PluginManager();
    protected final BukkitScheduler scheduler = new BukkitScheduler();
    protected final Messenger messenger = new Messenger();
    /** Online players in join order. */
    protected final List<Player> online = new CopyOnWriteArrayList<>();
    /** Plug-in commands by lower-case label, by alias and by "plugin:label". */
    protected final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    protected final ScoreboardManager scoreboards = new ScoreboardManager();
    protected final ItemFactory itemFactory = new ItemFactory();
    protected final PotionBrewer potionBrewer = new PotionBrewer();
    protected ConsoleCommandSender console;
    protected Thread mainThread;

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public ItemFactory getItemFactory() { return itemFactory; }
    public PotionBrewer getPotionBrewer() { return potionBrewer; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /**
     * A fresh copy on each call, so it does not follow later joins or quits, unlike Paper, whose
     * collection is a live read-only view of the online players.
     */
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    public Player getPlayer(UUID id) { for (Player p : online) if (p.getUniqueId().equals(id)) return p; return null; }
    public Player getPlayerExact(String name) { for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p; return null; }

    public World getWorld(String name) { return Worlds.get(name); }
    public World getWorld(UUID id) { return Worlds.get(id); }
    public List<World> getWorlds() { return Worlds.all(); }
    public Entity getEntity(UUID id) { return Worlds.entity(id); }
    public OfflinePlayer getOfflinePlayer(UUID id) { return Worlds.offline(id); }
    public OfflinePlayer getOfflinePlayerIfCached(String name) { return Worlds.cached(name); }
    /**
     * The type is ignored and the one profile ban list always comes back, unlike Paper, which
     * gives the IP ban list for BanList.Type.IP.
     */
    public BanList<?> getBanList(BanList.Type type) { return Worlds.bans(); }
    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id) { return createPlayerProfile(id, null); }
    public org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id, String name) { return new com.destroystokyo.paper.profile.PlayerProfile(id, name); }

    public boolean addRecipe(Recipe recipe) { return Recipes.add(recipe); }
    public boolean removeRecipe(NamespacedKey key) { return Recipes.remove(key); }
    public Recipe getRecipe(NamespacedKey key) { return Recipes.get(key); }
    public Iterator<Recipe> recipeIterator() { return Recipes.iterator(); }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Runs a plug-in command as the sender; false when no plug-in has that command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        // Only plug-in commands are found here; Paper also runs its built-in and vanilla commands
        // and sends an unknown-command message when none matches.
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) return false;
        return command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** Sends the message to every player unless a BroadcastMessageEvent handler cancels it; returns how many got it. */
    public int broadcastMessage(String message) {
        BroadcastMessageEvent event = new BroadcastMessageEvent(message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) { System.out.println("[broadcast cancelled] " + message); return 0; }
        System.out.println("[broadcast] " + message);
        // Every online player gets it, unlike Paper, which sends only to players with the
        // bukkit.broadcast.user permission and counts only those.
        for (Player player : online) player.sendMessage(message);
        return online.size();
    }
}
