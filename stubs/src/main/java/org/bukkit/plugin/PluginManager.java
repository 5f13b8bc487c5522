// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Every @EventHandler method of the listener gets the events of its parameter type. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the handlers in priority order, on the calling thread. */
    void callEvent(Event event);
    /** Calls onDisable, then drops the plug-in's handlers and tasks. */
    void disablePlugin(Plugin plugin);
}
