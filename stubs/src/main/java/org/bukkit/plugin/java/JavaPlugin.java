// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PluginInit;

/** A plug-in's main class; only the server creates it (it hands over plugin.yml, data folder, logger). */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder, configFile;
    private final ClassLoader loader;
    private final Logger logger;
    private final List<PluginCommand> commands = new ArrayList<>();
    private FileConfiguration config;
    private volatile boolean enabled;

    protected JavaPlugin() {
        PluginInit init = PluginInit.CURRENT.get();
        if (init == null) throw new IllegalStateException("JavaPlugin can only be created by the server");
        server = init.server();
        description = init.description();
        dataFolder = init.dataFolder();
        configFile = new File(dataFolder, "config.yml");
        loader = init.loader();
        logger = init.logger();
        description.getCommands().forEach((name, c) -> {
            Object a = c.get("aliases");
            List<String> aliases = new ArrayList<>();
            if (a instanceof List<?> l) l.forEach(x -> aliases.add(String.valueOf(x)));
            else if (a != null) aliases.add(String.valueOf(a));
            commands.add(new PluginCommand(name, aliases, str(c.get("usage")), str(c.get("permission")),
                    str(c.get("permission-message")), this));
        });
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    @Override public final String getName() { return description.getName(); }
    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Used by the server: enabling calls onEnable, disabling calls onDisable (isEnabled() is already false then). */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    /** A command of this plug-in's plugin.yml, by name or alias; null if none. */
    public PluginCommand getCommand(String name) {
        // Matches only bare names and aliases; Bukkit's getCommand also accepts the
        // "plugin:command" form.
        for (PluginCommand c : commands)
            if (c.getName().equalsIgnoreCase(name) || c.getAliases().stream().anyMatch(name::equalsIgnoreCase)) return c;
        return null;
    }

    /** A file packed in the plug-in (its class loader), or null. */
    public InputStream getResource(String name) {
        try {
            URL url = loader.getResource(name);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies config.yml out of the plug-in when the data folder has none. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            // A failed copy throws here; Bukkit's saveResource logs it as severe and carries on.
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Loads only the data folder's file; Bukkit's reloadConfig also attaches the packed config.yml
     * as defaults, so absent keys fall back to it there.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(configFile); }
}
