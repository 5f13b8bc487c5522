// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    Component title();
    /** The item held on the mouse cursor, or null. */
    ItemStack getCursor();
    void setCursor(ItemStack item);
}
