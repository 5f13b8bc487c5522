// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {
    String getName();
    Server getServer();
    Logger getLogger();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
