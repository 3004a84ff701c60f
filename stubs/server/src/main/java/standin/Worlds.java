// Stand-in of the server's world store: worlds, entities, known players and the local ban list.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.world.WorldLoadEvent;

/** Static state of one server run; clear() empties it at stop. */
public final class Worlds {
    private static final Map<String, World> worlds = new ConcurrentHashMap<>();
    private static final List<World> order = new CopyOnWriteArrayList<>();
    private static final Map<UUID, String> names = new ConcurrentHashMap<>();
    /** Operators by lower-case name, as the host keeps them. */
    private static final Set<String> ops = ConcurrentHashMap.newKeySet();
    private static volatile ProfileBanList bans = new ProfileBanList();

    private Worlds() {}

    public static List<World> all() { return new ArrayList<>(order); }
    public static World get(String name) { return worlds.get(name); }

    public static World get(UUID id) {
        for (World world : order) if (world.getUID().equals(id)) return world;
        return null;
    }

    /** The world of that name, made, registered and announced by WorldLoadEvent if it is new. */
    public static synchronized World load(String name, World.Environment environment) {
        World world = worlds.get(name);
        if (world != null) return world;
        world = new World(name, environment);
        worlds.put(name, world);
        order.add(world);
        call(new WorldLoadEvent(world));
        return world;
    }

    public static Entity entity(UUID id) {
        for (World world : order) { Entity entity = world.entity(id); if (entity != null) return entity; }
        return null;
    }

    /** Fires the event when a server runs and returns it. */
    public static <T extends Event> T call(T event) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** Remembers a player's name (the profile cache); true if the player is an operator. */
    public static boolean known(UUID id, String name) { names.put(id, name); return ops.contains(name.toLowerCase(Locale.ROOT)); }
    public static void op(String name, boolean op) { if (op) ops.add(name.toLowerCase(Locale.ROOT)); else ops.remove(name.toLowerCase(Locale.ROOT)); }

    /** For Server.getOfflinePlayer: a player seen before keeps its name and operator status. */
    public static OfflinePlayer offline(UUID id) {
        Entity online = entity(id);
        if (online instanceof OfflinePlayer player) return player;
        return new Offline(id, names.get(id));
    }

    /** For Server.getOfflinePlayerIfCached: null for a name never seen. */
    public static OfflinePlayer cached(String name) {
        for (Map.Entry<UUID, String> entry : names.entrySet())
            if (entry.getValue().equalsIgnoreCase(name)) return offline(entry.getKey());
        return null;
    }

    /** For Server.getBanList(PROFILE). */
    public static ProfileBanList bans() { return bans; }

    public static synchronized void clear() {
        worlds.clear(); order.clear(); names.clear(); ops.clear();
        bans = new ProfileBanList();
    }

    private record Offline(UUID id, String name) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean isOp() { return name != null && ops.contains(name.toLowerCase(Locale.ROOT)); }
    }
}
