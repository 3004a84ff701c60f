// Stand-in of the SCore plug-in: it only carries the ExecutableItems API classes that JarvisTranslator loads
// through this plug-in's class loader; it does nothing of its own.
package standin.score;

import org.bukkit.plugin.java.JavaPlugin;

public final class SCore extends JavaPlugin {
}
