// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Null lets the server offer the names of the online players. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
