// Stand-in for the Paper server: not part of the API the plug-in sees.
package standin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** What the server hands to a JavaPlugin while creating it (on the creating thread). */
public record PluginInit(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader, Logger logger) {
    public static final ThreadLocal<PluginInit> CURRENT = new ThreadLocal<>();
}
