// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.event.inventory;

/**
 * Lacks Bukkit's other click types, such as SHIFT_LEFT.
 */
public enum ClickType { LEFT, RIGHT }
