package com.lanrono.storage;

import java.text.SimpleDateFormat;
import java.util.Date;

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
     * The vault's contents at snapshot time (its timestamp is the snapshot time).
     */
    private final VaultData vault;

    /**
     * What caused the snapshot (LOGIN, LOGOUT, SCHEDULED, MANUAL).
     */
    private final String triggerType;

    /**
     * Creates a new SnapshotData instance.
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
        this.vault = new VaultData(identifier, items, totalSlots, snapshotTime);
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
        return vault.getItems();
    }

    /**
     * Gets the total number of slots.
     *
     * @return Total slot count
     */
    public int getTotalSlots() {
        return vault.getTotalSlots();
    }

    /**
     * Gets the number of non-null (filled) slots.
     *
     * @return Number of filled slots
     */
    public int getItemCount() {
        return vault.getItemCount();
    }

    /**
     * Gets the snapshot time as "yyyy-MM-dd HH:mm:ss".
     *
     * @return Formatted snapshot time
     */
    public String getFormattedTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(vault.getLastUpdated()));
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
