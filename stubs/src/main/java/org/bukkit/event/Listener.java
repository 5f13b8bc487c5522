// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.event;

public interface Listener {
}
