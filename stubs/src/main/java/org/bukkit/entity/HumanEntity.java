// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override PlayerInventory getInventory();
    /** The open view; with nothing open, a view of his own inventory (small crafting grid on top). */
    InventoryView getOpenInventory();
    /** Closes the open view first (InventoryCloseEvent), then opens this one. */
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
