// Stand-in of the Paper server host: loads the plug-ins, runs the main thread at 20 ticks a second and reads the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The host. From a shell: {@code java standin.StandInServer run/arrakis}, then type console lines.
 * From a test: {@code StandInServer s = StandInServer.start(dir, "JarvisTranslator"); s.join("Alice"); ... s.stop();}.
 * Console lines:
 * <pre>
 *   &lt;command&gt; &lt;args&gt;                  a plug-in command as the console
 *   &lt;player&gt;: /&lt;command&gt; &lt;args&gt;       that player's command (PlayerCommandPreprocessEvent first)
 *   &lt;player&gt;: tab /&lt;command&gt; &lt;args&gt;   that player's tab completion
 *   join &lt;p&gt; | quit &lt;p&gt; | stop | tick &lt;n&gt;
 *   op &lt;p&gt; | perm &lt;p&gt; &lt;node&gt; | give &lt;p&gt; &lt;material&gt; [n] | gamemode &lt;mode&gt; &lt;p&gt;
 *   world &lt;name&gt; [normal|nether|the_end] | tp &lt;p&gt; &lt;world&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; | gamerule &lt;world&gt; &lt;rule&gt;
 *   spawn &lt;entitytype&gt; &lt;world&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [namespace:key=value|namespace:key=1b ...] | say &lt;text&gt; | portal &lt;p&gt; &lt;nether|end&gt;
 * </pre>
 * The end of standard input stops the server.
 */
public final class StandInServer extends Server {
    private static volatile StandInServer current;
    private static final Map<String, String> PERMISSION_DEFAULTS = new ConcurrentHashMap<>();
    private static final Pattern PLAYER_LINE = Pattern.compile("^([A-Za-z0-9_.]{1,40}): (.*)$");
    private final File folder;
    /** Loaded plug-ins in enable order. */
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<PluginLoader> loaders = new CopyOnWriteArrayList<>();
    /** Granted permissions by lower-case player name; they last across quit and join, as ops do (kept by Worlds). */
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();

    private StandInServer(File folder) {
        this.folder = folder;
        this.console = new Console();
        this.mainThread = Thread.currentThread();
    }

    public static StandInServer current() { return current; }

    /** The default a plug-in's plugin.yml gives the node ("true", "false", "op", "not op"), or null when none does. */
    public static String permissionDefault(String node) { return PERMISSION_DEFAULTS.get(node); }

    /**
     * Starts a server on the folder (its name is the server key): loads every jar in folder/plugins and the
     * named plug-ins whose plugin.yml is on the class path, enables them and fires ServerLoadEvent. The calling
     * thread becomes the main thread.
     */
    public static StandInServer start(File folder, String... classpathPlugins) {
        if (current != null) throw new IllegalStateException("A stand-in server is already running");
        StandInServer server = new StandInServer(folder.getAbsoluteFile());
        current = server;
        Bukkit.setServer(server);
        Recipes.reset();
        // Only an overworld is loaded at start here. A server with default settings also loads
        // world_nether and world_the_end at start, but in this stub they appear only when a portal
        // line first needs them.
        Worlds.load("world", World.Environment.NORMAL);
        Worlds.load(server.folder.getName(), World.Environment.NORMAL);
        server.getScoreboardManager().getMainScoreboard().keepIn(new File(server.folder, "world/data/scoreboard.yml").toPath());
        server.load(List.of(classpathPlugins));
        for (JavaPlugin plugin : server.plugins) server.enable(plugin);
        server.call(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
        info("Done: " + server.plugins.stream().filter(JavaPlugin::isEnabled).count() + " of " + server.plugins.size() + " plug-ins enabled on " + server.folder.getName());
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("Usage: java standin.StandInServer <server-folder>"); System.exit(2); }
        StandInServer server = start(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException closed) { /* treated as the end of input */ }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (current == server) {
            for (String line; current == server && (line = lines.poll()) != null; ) server.console(line);
            if (current != server) break;
            // A tick here only advances the scheduler. Worlds, entities and players are not ticked
            // as they are on a real server.
            server.runTicks(1);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        System.exit(0);
    }

    /** Logs in a player: AsyncPlayerPreLoginEvent off the main thread, then PlayerJoinEvent. Null when the login is refused. */
    public Player join(String name) {
        // Every player gets the offline-mode UUID derived from the name, as a server with
        // online-mode off does, and no authentication takes place.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player old = getPlayer(id);
        if (old != null) quit(old, "You logged in from another location");
        AsyncPlayerPreLoginEvent login = CompletableFuture.supplyAsync(() -> call(new AsyncPlayerPreLoginEvent(name, id))).join();
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println("[login refused " + name + "] " + login.getLoginResult() + ": " + PlainTextComponentSerializer.plainText().serialize(login.kickMessage()));
            return null;
        }
        var ban = Worlds.bans().getBanEntry(new com.destroystokyo.paper.profile.PlayerProfile(id, name));
        if (ban != null) {
            System.out.println("[login refused " + name + "] KICK_BANNED: " + ban.getReason());
            return null;
        }
        World world = Worlds.get("world");
        // The player always starts at 0.5, 64, 0.5 in the overworld. A real server puts a
        // returning player back where they logged out and a new one at the world spawn.
        Player player = new Player(name, id, new Location(world, 0.5, 64, 0.5));
        grants.getOrDefault(name.toLowerCase(Locale.ROOT), Set.of()).forEach(player::grant);
        online.add(player);
        // No PlayerLoginEvent is fired between the pre-login and join events, unlike Bukkit
        // servers, which fire it in between.
        call(new PlayerJoinEvent(player));
        // This fixed join line is printed whatever join message listeners set on the event. On
        // Paper, a changed or null join message changes or suppresses the broadcast.
        System.out.println("[broadcast] " + name + " joined the game");
        return player;
    }

    /** Logs a player out (PlayerQuitEvent while still online); a reason means a kick and is printed. */
    public void quit(Player player, String reason) {
        if (!online.contains(player)) return;
        // A reason is only printed. No PlayerKickEvent is fired, unlike a kick on a real server,
        // so listeners cannot cancel or reword it.
        if (reason != null) System.out.println("[kicked " + player.getName() + "] " + reason);
        call(new PlayerQuitEvent(player));
        online.remove(player);
        player.remove();
        // As with joins, any quit message a listener sets on PlayerQuitEvent is ignored, and this
        // fixed line is printed instead.
        System.out.println("[broadcast] " + player.getName() + " left the game");
    }

    public <T extends Event> T call(T event) { pluginManager.callEvent(event); return event; }

    /** Runs n ticks at once, without waiting. */
    public void runTicks(int n) { for (int i = 0; i < n; i++) scheduler.tick(); }

    /** Ticks at 20 a second until the condition holds; false if it still does not after maxTicks. */
    public boolean await(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return true;
            runTicks(1);
            try { Thread.sleep(50); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return condition.getAsBoolean(); }
        }
        return condition.getAsBoolean();
    }

    /** Kicks everyone, disables the plug-ins in reverse order and clears the static state, so another start works. */
    public void stop() {
        if (current != this) return;
        for (Player player : List.copyOf(online)) quit(player, "Server closed");
        for (JavaPlugin plugin : reversed(plugins)) disable(plugin);
        scheduler.shutdown();
        HandlerList.unregisterAll();
        for (PluginLoader loader : loaders) try { loader.close(); } catch (IOException ignored) { /* nothing left to release */ }
        Worlds.clear();
        Recipes.reset();
        PERMISSION_DEFAULTS.clear();
        current = null;
        Bukkit.setServer(null);
        info("Stopped " + folder.getName());
    }

    /** One console line, as typed on standard input (see the class comment). */
    public void console(String line) {
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return;
        try {
            Matcher said = PLAYER_LINE.matcher(line);
            // A trailing space is kept: "Alice: tab /pay " completes an empty argument.
            if (said.matches()) { playerLine(said.group(1), said.group(2).stripLeading()); return; }
            line = line.strip();
            String[] w = line.split(" +");
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> { stop(); return; }
                case "join" -> { join(w[1]); return; }
                case "quit" -> { quit(online(w[1]), null); return; }
                case "tick" -> { runTicks(Integer.parseInt(w[1])); return; }
                default -> { }
            }
            // Console lines go straight to dispatch. A Bukkit server first fires
            // ServerCommandEvent, which listeners can cancel or rewrite, and this stub does not.
            if (dispatchCommand(console, line)) return;
            builtIn(w, line);
        } catch (RuntimeException failure) {
            System.out.println("[console] " + line + " failed: " + failure);
            if (!(failure instanceof IllegalArgumentException || failure instanceof IndexOutOfBoundsException)) failure.printStackTrace(System.out);
        }
    }

    private void playerLine(String name, String text) {
        Player player = online(name);
        if (text.startsWith("tab /")) {
            String[] words = text.substring(5).split(" ", -1);
            PluginCommand command = getPluginCommand(words[0]);
            // Completions come straight from the command, and no TabCompleteEvent is fired.
            // Listeners that filter or replace completions on a real server therefore take no part
            // here.
            List<String> options = command == null ? List.of() : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
            System.out.println("[tab " + player.getName() + "] " + options);
        } else if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, text));
            if (event.isCancelled()) return;
            try { if (!dispatchCommand(player, event.getMessage().substring(1).strip())) player.sendMessage("Unknown command. Type \"/help\" for help."); }
            catch (org.bukkit.command.CommandException failure) { severe(failure.getMessage(), failure.getCause()); player.sendMessage("An internal error occurred while attempting to perform this command"); }
        } else throw new IllegalArgumentException("a player line is '<player>: /<command> <args>' or '<player>: tab /<command> <args>'");
    }

    private void builtIn(String[] w, String line) {
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "op" -> {
                Worlds.op(w[1], true);
                Player player = getPlayerExact(w[1]);
                if (player != null) player.setOp(true);
                console.sendMessage("Made " + w[1] + " a server operator");
            }
            case "perm" -> {
                grants.computeIfAbsent(w[1].toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet()).add(w[2]);
                Player player = getPlayerExact(w[1]);
                if (player != null) player.grant(w[2]);
                console.sendMessage("Granted " + w[2] + " to " + w[1]);
            }
            case "give" -> {
                Material material = Material.matchMaterial(w[2]);
                if (material == null) throw new IllegalArgumentException("Unknown material " + w[2]);
                int amount = w.length > 3 ? Integer.parseInt(w[3]) : 1;
                var left = online(w[1]).getInventory().addItem(new ItemStack(material, amount));
                console.sendMessage("Gave " + amount + " " + material + " to " + w[1] + (left.isEmpty() ? "" : " (inventory full)"));
            }
            case "gamemode" -> {
                online(w[2]).setGameMode(GameMode.valueOf(w[1].toUpperCase(Locale.ROOT)));
                console.sendMessage("Set " + w[2] + "'s game mode to " + w[1]);
            }
            case "world" -> {
                World world = Worlds.get(w[1]) != null ? Worlds.get(w[1]) : Worlds.load(w[1], World.Environment.valueOf(w.length > 2 ? w[2].toUpperCase(Locale.ROOT) : "NORMAL"));
                console.sendMessage("World " + world.getName() + " (" + world.getEnvironment() + ") loaded");
            }
            case "tp" -> {
                online(w[1]).teleport(new Location(world(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
                console.sendMessage("Teleported " + w[1] + " to " + w[2] + " " + w[3] + " " + w[4] + " " + w[5]);
            }
            case "gamerule" -> {
                GameRule<?> rule = GameRule.getByName(w[2]);
                if (rule == null) throw new IllegalArgumentException("Unknown game rule " + w[2]);
                console.sendMessage("Game rule " + w[2] + " in " + w[1] + " is " + world(w[1]).getGameRuleValue(rule));
            }
            case "spawn" -> {
                Location at = new Location(world(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                Entity entity = at.getWorld().spawnEntity(at, EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)));
                for (String pair : Arrays.copyOfRange(w, 6, w.length)) {
                    String[] kv = pair.split("=", 2), key = kv[0].split(":", 2);
                    NamespacedKey tag = new NamespacedKey(key[0], key[1]);
                    // A value such as 1b is a byte tag, as in the game's own commands; any other value is a string.
                    if (kv[1].matches("-?\\d{1,3}b")) entity.getPersistentDataContainer().set(tag, PersistentDataType.BYTE, Byte.parseByte(kv[1].substring(0, kv[1].length() - 1)));
                    else entity.getPersistentDataContainer().set(tag, PersistentDataType.STRING, kv[1]);
                }
                console.sendMessage("Spawned " + entity.getType() + " " + entity.getUniqueId());
            }
            case "say" -> broadcastMessage(line.substring(line.indexOf(' ') + 1));
            case "portal" -> {
                Player player = online(w[1]);
                boolean nether = w[2].equalsIgnoreCase("nether");
                String target = "world_" + (nether ? "nether" : "the_end");
                World to = Worlds.get(target) != null ? Worlds.get(target) : Worlds.load(target, nether ? World.Environment.NETHER : World.Environment.THE_END);
                // The destination is always 0.5, 64, 0.5 in the target world. A real nether portal
                // divides the coordinates by eight, and an end portal leads to the end's obsidian
                // platform.
                PlayerPortalEvent event = call(new PlayerPortalEvent(player, player.getLocation(), new Location(to, 0.5, 64, 0.5),
                        nether ? PlayerTeleportEvent.TeleportCause.NETHER_PORTAL : PlayerTeleportEvent.TeleportCause.END_PORTAL));
                if (event.isCancelled()) console.sendMessage(player.getName() + "'s portal travel was cancelled");
                else { player.teleport(event.getTo()); console.sendMessage(player.getName() + " travelled to " + to.getName()); }
            }
            default -> console.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private static World world(String name) {
        World world = Worlds.get(name);
        if (world == null) throw new IllegalArgumentException("No world named " + name);
        return world;
    }

    private record Candidate(PluginLoader loader, PluginDescriptionFile description) {}

    /** Finds the plug-ins, orders them by depend and softdepend, constructs them and registers their commands and permissions. */
    private void load(List<String> classpathPlugins) {
        List<Candidate> found = new ArrayList<>();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try { found.add(candidate(jar.toURI().toURL())); }
                catch (Exception invalid) { severe("Could not load '" + jar + "' in folder '" + jar.getParent() + "'", invalid); }
            }
        }
        if (!classpathPlugins.isEmpty()) {
            try {
                for (URL yml : Collections.list(StandInServer.class.getClassLoader().getResources("plugin.yml"))) {
                    String text = yml.toString(), root = text.substring(0, text.length() - "plugin.yml".length());
                    if (root.startsWith("jar:") && root.endsWith("!/")) root = root.substring(4, root.length() - 2);
                    Candidate candidate = candidate(new URL(root));
                    if (classpathPlugins.contains(candidate.description().getName())) found.add(candidate); else drop(candidate.loader());
                }
            } catch (IOException unreadable) { throw new IllegalStateException(unreadable); }
        }
        Set<String> names = new HashSet<>();
        for (Candidate c : found) names.add(c.description().getName());
        for (boolean dropped = true; dropped; ) {
            dropped = false;
            for (Candidate c : List.copyOf(found)) {
                List<String> missing = c.description().getDepend().stream().filter(d -> !names.contains(d)).toList();
                if (missing.isEmpty()) continue;
                severe("Could not load '" + c.description().getName() + "': Unknown/missing dependency plugins: " + missing, null);
                found.remove(c); names.remove(c.description().getName()); drop(c.loader()); dropped = true;
            }
        }
        Set<String> done = new HashSet<>();
        while (!found.isEmpty()) {
            // Only depend and softdepend order the plug-ins here. The loadbefore list in
            // plugin.yml is ignored, unlike Bukkit, which also orders by it.
            Candidate next = found.stream().filter(c -> Stream.concat(c.description().getDepend().stream(), c.description().getSoftDepend().stream())
                    .filter(names::contains).allMatch(done::contains)).findFirst().orElse(found.getFirst());
            found.remove(next);
            done.add(next.description().getName());
            construct(next);
        }
    }

    private void drop(PluginLoader loader) {
        loaders.remove(loader);
        try { loader.close(); } catch (IOException ignored) { /* nothing left to release */ }
    }

    private Candidate candidate(URL root) throws IOException {
        PluginLoader loader = new PluginLoader(root, loaders);
        loaders.add(loader);
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + root);
        URLConnection connection = yml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) { return new Candidate(loader, new PluginDescriptionFile(new Yaml().load(in))); }
    }

    private void construct(Candidate candidate) {
        PluginDescriptionFile description = candidate.description();
        String name = description.getName();
        if (pluginManager.getPlugin(name) != null) { severe("Ambiguous plugin name '" + name + "': loaded once only", null); return; }
        JavaPlugin plugin;
        try {
            info("Loading " + description.getFullName());
            plugin = Class.forName(description.getMain(), true, candidate.loader()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (Throwable failure) { severe("Could not load '" + name + "'", failure); return; }
        plugin.init(description, new File(new File(folder, "plugins"), name), candidate.loader(), logger(name));
        plugins.add(plugin);
        pluginManager.add(plugin);
        description.getCommands().forEach((label, settings) -> {
            Map<String, Object> s = settings == null ? Map.of() : settings;
            PluginCommand command = new PluginCommand(label, s.get("usage") == null ? null : String.valueOf(s.get("usage")), plugin);
            List<String> labels = new ArrayList<>(List.of(label));
            if (s.get("aliases") instanceof List<?> aliases) aliases.forEach(a -> labels.add(String.valueOf(a)));
            else if (s.get("aliases") != null) labels.add(String.valueOf(s.get("aliases")));
            for (String l : labels) {
                commands.putIfAbsent(l.toLowerCase(Locale.ROOT), command);
                commands.put(name.toLowerCase(Locale.ROOT) + ":" + l.toLowerCase(Locale.ROOT), command);
            }
        });
        description.getPermissions().forEach((node, settings) -> {
            // Only each permission's default is kept. Children, descriptions and the Permission
            // objects that Bukkit registers with its plugin manager are not made here.
            if (settings != null && settings.get("default") != null) PERMISSION_DEFAULTS.put(node, String.valueOf(settings.get("default")).toLowerCase(Locale.ROOT));
        });
    }

    private void enable(JavaPlugin plugin) {
        info("Enabling " + plugin.getDescription().getFullName());
        try { plugin.setEnabled(true); }
        catch (Throwable failure) {
            severe("Error occurred while enabling " + plugin.getDescription().getFullName(), failure);
            disable(plugin);
            return;
        }
        call(new PluginEnableEvent(plugin));
    }

    private void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            info("Disabling " + plugin.getDescription().getFullName());
            try { plugin.setEnabled(false); }
            catch (Throwable failure) { severe("Error occurred while disabling " + plugin.getDescription().getFullName(), failure); }
        }
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
    }

    private static <T> List<T> reversed(List<T> list) { List<T> copy = new ArrayList<>(list); Collections.reverse(copy); return copy; }

    private static void info(String message) { System.out.println("[Server] INFO " + message); }

    private static void severe(String message, Throwable failure) {
        System.out.println("[Server] SEVERE " + message);
        if (failure != null) failure.printStackTrace(System.out);
    }

    /** A plug-in's logger: prints "[name] LEVEL message" and any stack trace. */
    private static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter format = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                synchronized (System.out) {
                    System.out.println("[" + name + "] " + record.getLevel() + " " + format.formatMessage(record));
                    if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
                }
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() { }
        });
        return logger;
    }

    /**
     * One per plug-in: the host's classes first, then the plug-in's own root, then the other plug-ins'
     * classes, so plug-ins see each other as on a server.
     */
    private static final class PluginLoader extends URLClassLoader {
        static { registerAsParallelCapable(); }
        private final List<PluginLoader> loaders;

        PluginLoader(URL root, List<PluginLoader> loaders) { super(new URL[] { root }, StandInServer.class.getClassLoader()); this.loaders = loaders; }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            try { return super.loadClass(name, resolve); }
            catch (ClassNotFoundException missing) {
                for (PluginLoader other : loaders) if (other != this) { Class<?> found = other.own(name); if (found != null) return found; }
                throw missing;
            }
        }

        private Class<?> own(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try { return findClass(name); } catch (ClassNotFoundException missing) { return null; }
            }
        }
    }

    /** The server console: every permission, and what it is sent is printed. */
    private static final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { System.out.println("[to console] " + message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    }
}
