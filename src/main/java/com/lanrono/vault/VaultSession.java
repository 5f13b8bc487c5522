/*
 * Holds one viewer's state for an open vault: the owner identifier, a fixed slot count, the
 * current zero-based page and the Inventory shown. Pages hold 45 slots, and a vault over 45 slots
 * is shown in a 54-slot inventory whose last row is navigation. VaultGUI renders and VaultManager
 * copies back using the same page start and end, so both must read them before the page changes.
 * As an InventoryHolder, it is passed as the holder of the inventories VaultGUI creates.
 */
package com.lanrono.vault;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * VaultSession — tracks an open vault viewing session for one player.
 *
 * For vaults > 45 content slots a pagination nav row is appended to the bottom
 * of the single Bukkit inventory (always 54 slots when paginated).
 *
 * ┌──────────────────────┐
 * │ Content  (slots 0-44)│
 * │ Content              │
 * ├──────────────────────┤
 * │ ◀ │ · │ · │ · │ 1/2 │ · │ · │ · │ ▶ │  ← nav row (slots 45-53)
 * └──────────────────────┘
 *
 * Nav row layout:
 * 45 → Prev
 * 46-48 → gray (filler)
 * 49 → page indicator
 * 50-52 → gray (filler)
 * 53 → Next
 */
public class VaultSession implements InventoryHolder {

    private final UUID viewerUUID;
    private final String vaultOwnerIdentifier;
    private final String ownerDisplayName;
    private final int totalSlots;
    private final boolean isOwnVault;
    private final boolean isAdminSession;

    private int currentPage;
    /**
     * Fixed at construction from the slot count; only the current page changes.
     */
    private final int totalPages;
    private boolean turningPage = false;
    private Inventory inventory;

    public static final int SLOTS_PER_PAGE = 45;
    public static final int NAV_ROW_SIZE = 9;

    public VaultSession(UUID viewerUUID, String vaultOwnerIdentifier,
            String ownerDisplayName, int totalSlots, boolean isOwnVault) {
        // Sessions made this way are never admin sessions.
        this(viewerUUID, vaultOwnerIdentifier, ownerDisplayName, totalSlots, isOwnVault, false);
    }

    public VaultSession(UUID viewerUUID, String vaultOwnerIdentifier,
            String ownerDisplayName, int totalSlots,
            boolean isOwnVault, boolean isAdminSession) {
        this.viewerUUID = viewerUUID;
        this.vaultOwnerIdentifier = vaultOwnerIdentifier;
        this.ownerDisplayName = ownerDisplayName;
        this.totalSlots = totalSlots;
        this.isOwnVault = isOwnVault;
        this.isAdminSession = isAdminSession;
        this.currentPage = 0;
        this.totalPages = calculateTotalPages(totalSlots);
    }

    public static int calculateTotalPages(int totalSlots) {
        // Examples: 45 gives 1, 46 gives 2 and 270 gives 6; zero or negative counts also give 1.
        if (totalSlots <= SLOTS_PER_PAGE)
            return 1;
        return (int) Math.ceil((double) totalSlots / SLOTS_PER_PAGE);
    }

    public boolean isPaginated() {
        return totalPages > 1;
    }

    public int getPageStartIndex() {
        return currentPage * SLOTS_PER_PAGE;
    }

    public int getPageEndIndex() {
        // Clamps the last page to the slot count: for 100 slots on page index 2, start is 90 and
        // end is min(135, 100) = 100, so 10 slots.
        return Math.min(getPageStartIndex() + SLOTS_PER_PAGE, totalSlots);
    }

    public int getSlotsOnCurrentPage() {
        return getPageEndIndex() - getPageStartIndex();
    }

    public int getInventorySize() {
        // Unpaginated vaults use their own size, which Bukkit requires to be a multiple of 9;
        // paginated ones use 45 content slots plus the 9-slot nav row.
        if (!isPaginated())
            return totalSlots;
        return 54;
    }

    public boolean nextPage() {
        // Returns false without moving at the last page; prevPage does the same at the first.
        if (currentPage < totalPages - 1) {
            currentPage++;
            return true;
        }
        return false;
    }

    public boolean prevPage() {
        if (currentPage > 0) {
            currentPage--;
            return true;
        }
        return false;
    }

    public boolean hasNextPage() {
        return currentPage < totalPages - 1;
    }

    public boolean hasPrevPage() {
        return currentPage > 0;
    }

    public void setTurningPage(boolean turning) {
        this.turningPage = turning;
    }

    public boolean isTurningPage() {
        return turningPage;
    }

    public UUID getViewerUUID() {
        return viewerUUID;
    }

    public String getVaultOwnerIdentifier() {
        return vaultOwnerIdentifier;
    }

    public String getOwnerDisplayName() {
        return ownerDisplayName;
    }

    public int getTotalSlots() {
        return totalSlots;
    }

    public boolean isOwnVault() {
        return isOwnVault;
    }

    public boolean isAdminSession() {
        return isAdminSession;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    /** The vault inventory the session shows: built per page, or the one another viewer of that page has open. */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
