// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null for a UUID never seen. */
    String getName();
    boolean isOnline();
    boolean hasPlayedBefore();
}
