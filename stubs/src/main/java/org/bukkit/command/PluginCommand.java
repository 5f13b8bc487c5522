// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A command of plugin.yml. Without an executor or completer set, the plug-in's own methods answer. */
public final class PluginCommand extends Command {
    private final Plugin plugin;
    private final String usage, permission, permissionMessage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, String permission,
                         String permissionMessage, Plugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
        this.usage = usage;
        this.permission = permission;
        this.permissionMessage = permissionMessage;
        this.executor = plugin;
        this.completer = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? plugin : executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer == null ? plugin : completer; }

    /** Runs it as Bukkit does: plug-in enabled, plugin.yml permission, usage when the executor says false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
            return true;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessage != null ? permissionMessage
                    : "I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // Exceptions from the executor propagate unchanged here; Bukkit wraps them in a
        // CommandException.
        boolean ok = executor.onCommand(sender, this, label, args);
        // The usage goes out as one message here; Bukkit sends each line separately.
        if (!ok && usage != null && !usage.isEmpty()) sender.sendMessage(usage.replace("<command>", label));
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> list = plugin.isEnabled() ? completer.onTabComplete(sender, this, alias, args) : null;
        if (list != null) return list;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        // Lists every online player, unlike Bukkit, which skips players that a player sender
        // cannot see.
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getName().toLowerCase().startsWith(last)) names.add(p.getName());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
