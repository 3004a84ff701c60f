// Stand-in of the WelvelioGUI plug-in: only the members JarvisTranslator calls, written from its callers.
// The war objective menu is a chat message, and the player chooses the capture with /capture.
package standin.welveliogui;

import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WelvelioGUI extends JavaPlugin {
    private final Map<UUID, Runnable> captures = new HashMap<>();
    private Object[] imperialQuestNpc = new Object[3];

    @Override
    public void onEnable() {
        getCommand("capture").setExecutor((sender, command, label, args) -> {
            Runnable capture = sender instanceof Player player ? captures.remove(player.getUniqueId()) : null;
            if (capture == null) sender.sendMessage("No Home Block deed menu is open.");
            else capture.run();
            return true;
        });
    }

    /**
     * Shows {name, canCapture, owner}. The capture button is always there, locked when canCapture is false; choosing
     * it runs the capture, which tells the player why not.
     */
    public void warObjective(Player player, JsonObject objective, Runnable capture) {
        player.sendMessage("Home Block deed: " + objective.get("name").getAsString()
                + " · held by " + objective.get("owner").getAsString());
        captures.put(player.getUniqueId(), capture);
        player.sendMessage(objective.get("canCapture").getAsBoolean() ? "Type /capture to capture this Home Block."
                : "Capture (locked): type /capture to see why.");
    }

    /** Records the Imperial quest NPC's appearance; all three are null when there is none. */
    public void updateImperialQuestNpc(UUID uuid, String name, String term) {
        imperialQuestNpc = new Object[] {uuid, name, term};
        getLogger().info("Imperial quest NPC: " + uuid + " " + name + " " + term);
    }

    /** Stand-in only: what updateImperialQuestNpc was told last (uuid, name, term). */
    public Object[] imperialQuestNpc() {
        return imperialQuestNpc.clone();
    }
}
