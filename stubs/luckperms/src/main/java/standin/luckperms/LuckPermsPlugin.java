// Stand-in of the LuckPerms plug-in: registers a LuckPerms API that answers only the calls DuneBan makes
// (loadUser, getUser, getUsername, the cached permission check), from the users section of its config.yml.
// Any other API call throws UnsupportedOperationException.
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsPlugin extends JavaPlugin {
    private final Map<UUID, User> loaded = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        UserManager users = proxy(UserManager.class, (p, m, a) -> switch (m.getName()) {
            case "loadUser" -> CompletableFuture.supplyAsync(() -> load((UUID) a[0]));
            case "getUser" -> loaded.get(a[0]);
            default -> throw unsupported(m);
        });
        provider("register", proxy(LuckPerms.class, (p, m, a) -> switch (m.getName()) {
            case "getUserManager" -> users;
            default -> throw unsupported(m);
        }));
    }

    @Override
    public void onDisable() {
        provider("unregister", null);
    }

    /** Loads the user from config.yml, as LuckPerms loads from its storage: an unknown UUID has no name and no permissions. */
    private User load(UUID id) {
        reloadConfig();
        String name = getConfig().getString("users." + id + ".name");
        Set<String> nodes = new HashSet<>(getConfig().getStringList("users." + id + ".permissions"));
        CachedPermissionData permissions = proxy(CachedPermissionData.class, (p, m, a) -> switch (m.getName()) {
            case "checkPermission" -> nodes.contains(a[0]) ? Tristate.TRUE : Tristate.UNDEFINED;
            default -> throw unsupported(m);
        });
        CachedDataManager data = proxy(CachedDataManager.class, (p, m, a) -> switch (m.getName()) {
            case "getPermissionData" -> permissions;
            default -> throw unsupported(m);
        });
        User user = proxy(User.class, (p, m, a) -> switch (m.getName()) {
            case "getUniqueId" -> id;
            case "getUsername" -> name;
            case "getCachedData" -> data;
            default -> throw unsupported(m);
        });
        loaded.put(id, user);
        return user;
    }

    /** LuckPermsProvider.register/unregister are package-private, so they are reached by reflection. */
    private static void provider(String method, LuckPerms api) {
        try {
            Method m = api == null ? LuckPermsProvider.class.getDeclaredMethod(method) : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            m.setAccessible(true);
            if (api == null) m.invoke(null); else m.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static UnsupportedOperationException unsupported(Method m) {
        return new UnsupportedOperationException("Stand-in LuckPerms does not offer " + m.getName());
    }
}
