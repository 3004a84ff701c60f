// Stand-in of the ExecutableItems plug-in: it builds the items defined in its config.yml (id -> material),
// tagged executableitems:ei-id = id, and is the manager that SCore's ExecutableItemsAPI hands out.
package standin.executableitems;

import com.ssomar.score.api.executableitems.config.ExecutableItemInterface;
import com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface;
import java.util.Optional;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExecutableItems extends JavaPlugin implements ExecutableItemsManagerInterface {
    private static final NamespacedKey ID = new NamespacedKey("executableitems", "ei-id");

    private record Definition(String id, Material material) implements ExecutableItemInterface {
        @Override
        public ItemStack buildItem(int amount, Optional<Integer> usage, Optional<Player> player) {
            ItemStack item = new ItemStack(material, amount);
            ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer().set(ID, PersistentDataType.STRING, id);
            item.setItemMeta(meta);
            return item;
        }
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Lets a run hand out defined items from the console: /ei give <player> <id> [amount].
        getCommand("ei").setExecutor((sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equals("give")) return false;
            Player target = Bukkit.getPlayerExact(args[1]);
            Optional<ExecutableItemInterface> item = getExecutableItem(args[2]);
            if (target == null || item.isEmpty()) {
                sender.sendMessage("Unknown player or item.");
                return true;
            }
            target.getInventory().addItem(item.get().buildItem(args.length > 3 ? Integer.parseInt(args[3]) : 1,
                    Optional.empty(), Optional.of(target)));
            sender.sendMessage("Gave " + args[2] + " to " + target.getName() + ".");
            return true;
        });
    }

    @Override
    public Optional<ExecutableItemInterface> getExecutableItem(String id) {
        String material = getConfig().getString("items." + id);
        Material type = material == null ? null : Material.matchMaterial(material);
        return type == null ? Optional.empty() : Optional.of(new Definition(id, type));
    }
}
