// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    /** The item in that slot (changing it changes the inventory), or null. */
    ItemStack getItem(int slot);
    /** Stores a copy of the item; null empties the slot. */
    void setItem(int slot, ItemStack item);
    /** The slots, null where empty. */
    ItemStack[] getContents();
    InventoryHolder getHolder();
    /** Paper's variant; the stand-in has no block-state snapshots, so it is getHolder(). */
    InventoryHolder getHolder(boolean useSnapshot);
}
