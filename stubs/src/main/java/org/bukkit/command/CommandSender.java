// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String node);
    boolean isOp();
}
