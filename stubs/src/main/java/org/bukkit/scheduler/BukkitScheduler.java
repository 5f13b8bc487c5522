// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods in ticks (20 a second). */
public interface BukkitScheduler {
    /** On the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    /** On another thread, first after delay ticks, then every period ticks. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
