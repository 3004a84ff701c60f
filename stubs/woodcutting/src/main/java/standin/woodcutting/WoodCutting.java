// Stand-in of the wood_cutting plug-in: only its name matters (WoodcuttingSupport checks that it is enabled).
package standin.woodcutting;

import org.bukkit.plugin.java.JavaPlugin;

public final class WoodCutting extends JavaPlugin {
}
