// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/** A click; cancelling it stops the vanilla action. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block block;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock) {
        super(player);
        this.action = action;
        this.item = item;
        this.block = clickedBlock;
    }

    public Action getAction() { return action; }
    /** The item in hand, or null. */
    public ItemStack getItem() { return item; }
    /** The block clicked, or null for the air. */
    public Block getClickedBlock() { return block; }
    /**
     * Here a click in the air starts out uncancelled; in Bukkit it is reported as cancelled from
     * the start.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
