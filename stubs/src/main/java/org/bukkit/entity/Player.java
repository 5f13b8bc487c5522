// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends HumanEntity, OfflinePlayer {
    PersistentDataContainer getPersistentDataContainer();
    void playSound(Location location, Sound sound, float volume, float pitch);
}
