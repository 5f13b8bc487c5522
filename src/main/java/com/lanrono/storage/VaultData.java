package com.lanrono.storage;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;

/**
 * Immutable data class representing a player's vault contents.
 * 
 * <p>VaultData is a thread-safe container for vault information that
 * can be safely passed between threads in the storage layer.</p>
 * 
 * <p>The class is immutable - any modification operations return
 * a new VaultData instance rather than modifying the existing one.</p>
 */
public class VaultData {
    
    /**
     * Player identifier (UUID or player name).
     */
    private final String identifier;
    
    /**
     * Array of items in the vault.
     * Null entries represent empty slots.
     */
    private final ItemStack[] items;
    
    /**
     * Total number of slots in the vault.
     */
    private final int totalSlots;

    /**
     * Timestamp of when this data was last updated.
     */
    private final long lastUpdated;

    /**
     * Creates a new VaultData instance.
     * 
     * <p>The items array is defensively copied to ensure immutability.</p>
     * 
     * @param identifier The player identifier
     * @param items      The vault items array
     * @param totalSlots The total number of slots
     * @param lastUpdated The timestamp of last update
     */
    public VaultData(String identifier, ItemStack[] items, int totalSlots, long lastUpdated) {
        this.identifier = Objects.requireNonNull(identifier, "Identifier cannot be null");
        // Any size below 9 is raised to 9; for example, 0 or -5 both become 9.
        this.totalSlots = Math.max(9, totalSlots); // Minimum 9 slots
        this.lastUpdated = lastUpdated;
        
        // Defensive copy of items array
        if (items != null) {
            this.items = new ItemStack[items.length];
            for (int i = 0; i < items.length; i++) {
                // Each stack is cloned so later changes to the caller's stacks do not reach this
                // instance.
                this.items[i] = items[i] != null ? items[i].clone() : null;
            }
        } else {
            this.items = new ItemStack[this.totalSlots];
        }
    }

    /**
     * Creates a new VaultData with the given identifier and an empty items array.
     * 
     * @param identifier The player identifier
     * @param totalSlots The total number of slots
     */
    public VaultData(String identifier, int totalSlots) {
        // A negative totalSlots throws NegativeArraySizeException here, before the minimum of 9
        // applies.
        this(identifier, new ItemStack[totalSlots], totalSlots, System.currentTimeMillis());
    }

    /**
     * Creates a copy of this VaultData with a different items array.
     * 
     * @param newItems New items array
     * @return A new VaultData instance with the updated items
     */
    public VaultData withItems(ItemStack[] newItems) {
        // totalSlots is kept, even if newItems has a different length.
        return new VaultData(this.identifier, newItems, this.totalSlots, System.currentTimeMillis());
    }

    /**
     * Creates a copy of this VaultData with a different slot count.
     * 
     * @param newSlots New total slot count
     * @return A new VaultData instance with the updated slot count
     */
    public VaultData withSlotCount(int newSlots) {
        // Slots past newSlots are dropped; for example, going from 54 to 27 keeps slots 0-26. No
        // clone is made here because the constructor clones. A newSlots below 9 gives totalSlots 9
        // but an array of length newSlots.
        ItemStack[] newItems = new ItemStack[newSlots];
        
        // Copy existing items
        int copyLength = Math.min(this.items.length, newSlots);
        System.arraycopy(this.items, 0, newItems, 0, copyLength);
        
        return new VaultData(this.identifier, newItems, newSlots, System.currentTimeMillis());
    }

    /**
     * Gets the player identifier.
     * 
     * @return The identifier string
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Gets a copy of the items array.
     * 
     * <p>A defensive copy is returned to maintain immutability.</p>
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
     * Gets a specific item by slot (0-indexed, absolute across all pages).
     *
     * @param slot The slot index
     * @return The item at that slot, or null if empty/invalid
     */
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= items.length) {
            return null;
        }
        return items[slot] != null ? items[slot].clone() : null;
    }

    /**
     * Gets items for a specific page of the vault.
     *
     * @param page The page number (0-indexed)
     * @param pageSize The number of slots per page
     * @return Array of items for this page (at most pageSize, empty if the page is out of range)
     */
    public ItemStack[] getItemsForPage(int page, int pageSize) {
        // Pages are cut from items.length, not totalSlots. For example, page 2 with size 45 covers
        // 90..134, capped at the array end.
        int startIndex = page * pageSize;
        int endIndex = Math.min(startIndex + pageSize, items.length);

        if (startIndex >= items.length) {
            return new ItemStack[0];
        }

        ItemStack[] pageItems = new ItemStack[endIndex - startIndex];
        for (int i = startIndex; i < endIndex; i++) {
            pageItems[i - startIndex] = items[i] != null ? items[i].clone() : null;
        }

        return pageItems;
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
     * Gets the timestamp of last update.
     * 
     * @return Timestamp in milliseconds since epoch
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Gets the number of pages needed for this vault.
     *
     * @param pageSize Slots per page
     * @return Number of pages
     */
    public int getPageCount(int pageSize) {
        // For example, 100 slots at 45 per page gives 3 pages. pageSize must be positive.
        return (int) Math.ceil((double) totalSlots / pageSize);
    }

    /**
     * Checks if this vault requires pagination.
     *
     * @return true if vault has more than 54 slots
     */
    public boolean requiresPagination() {
        // 54 is six rows of nine, the largest chest inventory.
        return totalSlots > 54;
    }

    /**
     * Checks if the vault is empty (all slots null).
     * 
     * @return true if all slots are empty
     */
    public boolean isEmpty() {
        for (ItemStack item : items) {
            if (item != null) {
                return false;
            }
        }
        return true;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VaultData vaultData = (VaultData) o;
        // lastUpdated is ignored, so two saves of the same contents are equal. Each slot is
        // compared with ItemStack.equals.
        return totalSlots == vaultData.totalSlots &&
               Objects.equals(identifier, vaultData.identifier) &&
               Arrays.equals(items, vaultData.items);
    }

    @Override
    public int hashCode() {
        // Like equals, this leaves out lastUpdated, keeping the two consistent.
        int result = Objects.hash(identifier, totalSlots);
        result = 31 * result + Arrays.hashCode(items);
        return result;
    }

    @Override
    public String toString() {
        return "VaultData{" +
               "identifier='" + identifier + '\'' +
               ", slots=" + totalSlots +
               ", items=" + getItemCount() +
               ", lastUpdated=" + lastUpdated +
               '}';
    }
}
