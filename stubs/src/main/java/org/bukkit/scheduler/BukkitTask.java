// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
    boolean isCancelled();
}
