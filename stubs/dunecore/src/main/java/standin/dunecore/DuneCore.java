// Stand-in of the network's DuneCore plug-in: only the members JarvisTranslator and DuneBan call, written from
// their callers. It works on the MariaDB that its config.yml names.
package standin.dunecore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class DuneCore extends JavaPlugin {
    /** Read by GuildTransport through reflection. */
    private final SharedDatabase sharedDatabase = new SharedDatabase();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS dunecore_arrakis_permits(player CHAR(36) PRIMARY KEY, expires_at BIGINT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS dunecore_war_medals(key_id CHAR(36) PRIMARY KEY, player CHAR(36) NOT NULL, xp INT NOT NULL)");
        } catch (SQLException e) {
            getLogger().warning("Network database unavailable: " + e.getMessage());
        }
    }

    Connection connect() throws SQLException {
        return DriverManager.getConnection(getConfig().getString("database.jdbc-url"), getConfig().getString("database.username"), getConfig().getString("database.password"));
    }

    /**
     * Runs the action at once on the calling (server) thread in one transaction: commits when it returns; on a
     * throw rolls back, puts the player's inventory back as it was and rethrows.
     */
    public void transactNetworkInventory(Player player, Consumer<Connection> action) throws SQLException {
        ItemStack[] before = Arrays.stream(player.getInventory().getContents()).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new);
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try {
                action.accept(c);
                c.commit();
            } catch (Throwable e) {
                c.rollback();
                player.getInventory().setContents(before);
                throw e;
            }
        }
    }

    /** Records a war medal once per key and tells the player the experience it gives. */
    public void applyWarMedal(Player player, UUID key, int xp) throws SQLException {
        try (Connection c = connect(); PreparedStatement q = c.prepareStatement("INSERT IGNORE INTO dunecore_war_medals(key_id, player, xp) VALUES(?, ?, ?)")) {
            q.setString(1, key.toString());
            q.setString(2, player.getUniqueId().toString());
            q.setInt(3, xp);
            if (q.executeUpdate() > 0) player.sendMessage("War medal awarded: +" + xp + " XP.");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equals("admin")) return false;
        sender.sendMessage("Staff navigator: /duneban <local|global> <player> <reason>, /duneunban <local|global> <player> <created> <reason>");
        return true;
    }

    public final class SharedDatabase {
        /** Records (or renews) the player's permit to arrive on Arrakis until expiresAt (epoch ms). */
        public void issueArrakisPermit(UUID player, long expiresAt) throws SQLException {
            try (Connection c = connect(); PreparedStatement q = c.prepareStatement("REPLACE INTO dunecore_arrakis_permits(player, expires_at) VALUES(?, ?)")) {
                q.setString(1, player.toString());
                q.setLong(2, expiresAt);
                q.executeUpdate();
            }
        }
    }
}
