// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ATTRIBUTES, HIDE_ENCHANTS, HIDE_UNBREAKABLE, HIDE_ADDITIONAL_TOOLTIP }
