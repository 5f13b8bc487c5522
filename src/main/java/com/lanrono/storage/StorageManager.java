package com.lanrono.storage;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Interface for vault storage implementations.
 * All implementations must be thread-safe.
 */
public interface StorageManager {

    /**
     * Initializes the storage system.
     */
    void initialize() throws Exception;

    /**
     * Loads vault data for a player by their UUID/identifier.
     *
     * @param player The player
     * @return CompletableFuture with VaultData (null if none exists)
     */
    CompletableFuture<VaultData> loadVault(Player player);

    /**
     * Loads vault data by identifier (for offline players).
     *
     * @param identifier The UUID or player name
     * @return CompletableFuture with VaultData (null if none exists)
     */
    CompletableFuture<VaultData> loadVault(String identifier);

    /**
     * Saves vault data for a player.
     *
     * @param player     The player
     * @param items      The items to save
     * @param totalSlots The total number of slots
     * @return CompletableFuture that completes when saved
     */
    CompletableFuture<Void> saveVault(Player player, ItemStack[] items, int totalSlots);

    /**
     * Saves vault data by identifier.
     *
     * @param identifier The UUID or player name
     * @param items      The items to save
     * @param totalSlots The total number of slots
     * @return CompletableFuture that completes when saved
     */
    CompletableFuture<Void> saveVault(String identifier, ItemStack[] items, int totalSlots);

    /**
     * Checks if a vault exists.
     *
     * @param identifier The UUID or player name
     * @return CompletableFuture with boolean result
     */
    CompletableFuture<Boolean> vaultExists(String identifier);

    /**
     * Deletes a vault.
     *
     * @param identifier The UUID or player name
     * @return CompletableFuture that completes when deleted
     */
    CompletableFuture<Void> deleteVault(String identifier);

    /**
     * Saves a snapshot of the vault.
     *
     * @param identifier  The UUID or player name
     * @param items       The items to snapshot
     * @param totalSlots  The total number of slots
     * @param triggerType The reason for the snapshot
     * @return CompletableFuture that completes when saved
     */
    CompletableFuture<Void> saveSnapshot(String identifier, ItemStack[] items, int totalSlots, String triggerType);

    /**
     * Retrieves recent snapshots for a player.
     *
     * @param identifier The UUID or player name
     * @param limit      Maximum number of snapshots to retrieve
     * @return CompletableFuture with list of snapshots
     */
    CompletableFuture<List<SnapshotData>> getSnapshots(String identifier, int limit);

    /**
     * Retrieves a specific snapshot by ID.
     *
     * @param snapshotId The unique ID of the snapshot
     * @return CompletableFuture with the snapshot data
     */
    CompletableFuture<SnapshotData> getSnapshot(long snapshotId);

    /**
     * Prunes old snapshots, keeping only the most recent 'keepLatest' entries.
     *
     * @param identifier The UUID or player name
     * @param keepLatest The number of snapshots to keep
     * @return CompletableFuture that completes when pruned
     */
    CompletableFuture<Void> pruneSnapshots(String identifier, int keepLatest);

    /**
     * Closes the storage system and releases resources.
     */
    void close() throws Exception;

    /**
     * Gets the storage type.
     *
     * @return Storage type identifier
     */
    StorageType getType();

    /**
     * Checks if this storage type supports offline players.
     *
     * @return true if offline access is supported
     */
    default boolean supportsOfflineAccess() {
        // Offline support is derived from the type alone, so a backend only has to report
        // getType(). Only PDC reports false. This default does not read
        // StorageType.supportsOfflineAccess(), so a new type must be handled in both places.
        // PDCStorageManager overrides this with the same false result. YamlVaultMigrator checks
        // this before importing and leaves the legacy files in place when it is false.
        return getType() != StorageType.PDC;
    }
}
