// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.inventory;

/** The player's own 36 slots; slot 0 is held in the main hand. */
public interface PlayerInventory extends Inventory {
    /**
     * Paper's has 41 slots, and the held slot can move.
     */
    ItemStack getItemInMainHand();
}
