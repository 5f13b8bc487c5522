// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
    OfflinePlayer getOwningPlayer();
}
