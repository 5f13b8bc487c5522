// Stand-in for the Paper server: not part of the API the plug-in sees.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots in memory: setItem stores a copy, getItem gives the stored item itself (as Bukkit's mirrors do). */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public Component title() { return title; }
    @Override public int getSize() { return slots.length; }
    @Override public synchronized ItemStack getItem(int slot) { return slots[slot]; }
    @Override public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getAmount() <= 0 ? null : item.clone();
    }
    @Override public synchronized ItemStack[] getContents() { return slots.clone(); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }

    /** The first empty slot, or -1. */
    public synchronized int firstEmpty() {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) return i;
        return -1;
    }

    /** A player's own 36 slots; slot 0 is the main hand. */
    public static final class Own extends StandInInventory implements PlayerInventory {
        Own(HumanEntity owner) { super(owner, 36, Component.text("Inventory")); }

        /** The held item, or null when slot 0 is empty. */
        @Override public ItemStack getItemInMainHand() { return getItem(0); }
    }

    /** What a player sees: a top inventory over his own, and the item on his cursor. */
    public static final class View implements InventoryView {
        private final Inventory top;
        private final HumanEntity player;
        private ItemStack cursor;
        boolean closing;

        View(Inventory top, HumanEntity player) {
            this.top = top;
            this.player = player;
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return player.getInventory(); }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public Component title() { return top instanceof StandInInventory s ? s.title() : Component.empty(); }
        @Override public ItemStack getCursor() { return cursor; }
        @Override public void setCursor(ItemStack item) { cursor = item == null || item.getAmount() <= 0 ? null : item; }
    }
}
