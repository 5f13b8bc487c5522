package com.lanrono.storage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;

/**
 * Immutable data class representing one stored snapshot of a player's vault.
 *
 * <p>Snapshots are taken on login, logout, vault close, on a schedule and
 * manually before a rollback; a rollback restores the items of one of them.</p>
 */
public class SnapshotData {

    /**
     * Unique ID of the snapshot in storage.
     */
    private final long snapshotId;

    /**
     * Player identifier (UUID or player name).
     */
    private final String identifier;

    /**
     * Array of items in the vault at snapshot time.
     * Null entries represent empty slots.
     */
    private final ItemStack[] items;

    /**
     * Total number of slots in the vault at snapshot time.
     */
    private final int totalSlots;

    /**
     * Timestamp of when the snapshot was taken.
     */
    private final long snapshotTime;

    /**
     * What caused the snapshot (LOGIN, LOGOUT, SCHEDULED, MANUAL).
     */
    private final String triggerType;

    /**
     * Creates a new SnapshotData instance.
     *
     * <p>The items array is defensively copied to ensure immutability.</p>
     *
     * @param snapshotId   The snapshot ID
     * @param identifier   The player identifier
     * @param items        The vault items array
     * @param totalSlots   The total number of slots
     * @param snapshotTime The timestamp of the snapshot
     * @param triggerType  The reason for the snapshot
     */
    public SnapshotData(long snapshotId, String identifier, ItemStack[] items, int totalSlots,
                        long snapshotTime, String triggerType) {
        this.snapshotId = snapshotId;
        this.identifier = Objects.requireNonNull(identifier, "Identifier cannot be null");
        this.items = items != null ? items.clone() : new ItemStack[totalSlots];
        this.totalSlots = totalSlots;
        this.snapshotTime = snapshotTime;
        this.triggerType = triggerType;
    }

    /**
     * Gets the snapshot ID.
     *
     * @return The snapshot ID
     */
    public long getSnapshotId() {
        return snapshotId;
    }

    /**
     * Gets a copy of the items array.
     *
     * @return Copy of the items array
     */
    public ItemStack[] getItems() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] != null ? items[i].clone() : null;
        }
        return copy;
    }

    /**
     * Gets the total number of slots.
     *
     * @return Total slot count
     */
    public int getTotalSlots() {
        return totalSlots;
    }

    /**
     * Gets the number of non-null (filled) slots.
     *
     * @return Number of filled slots
     */
    public int getItemCount() {
        int count = 0;
        for (ItemStack item : items) {
            if (item != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the snapshot time as "yyyy-MM-dd HH:mm:ss".
     *
     * @return Formatted snapshot time
     */
    public String getFormattedTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(snapshotTime));
    }

    /**
     * Gets the reason the snapshot was taken.
     *
     * @return Trigger type
     */
    public String getTriggerType() {
        return triggerType;
    }
}
