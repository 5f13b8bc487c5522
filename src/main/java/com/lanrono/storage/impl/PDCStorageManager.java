package com.lanrono.storage.impl;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.storage.SnapshotData;
import com.lanrono.storage.StorageManager;
import com.lanrono.storage.StorageType;
import com.lanrono.storage.VaultData;
import com.lanrono.util.ItemSerializer;
import com.lanrono.util.PlayerIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Storage implementation using Bukkit's PersistentDataContainer.
 * 
 * <p>Data is stored directly on the player entity using persistent NBT data.
 * This is the simplest storage method, requiring no external dependencies,
 * but it only works for online players.</p>
 * 
 * <p><b>Advantages:</b></p>
 * <ul>
 *   <li>No setup required</li>
 *   <li>No external database needed</li>
 *   <li>Automatic with player data</li>
 * </ul>
 * 
 * <p><b>Limitations:</b></p>
 * <ul>
 *   <li>Only works for online players</li>
 *   <li>No snapshot history</li>
 * </ul>
 */
public class PDCStorageManager implements StorageManager {

    private final LanroNo plugin;
    private final ConfigManager config;

    /**
     * PersistentDataContainer keys.
     */
    private final NamespacedKey inventoryKey;
    private final NamespacedKey slotsKey;
    private final NamespacedKey timestampKey;

    public PDCStorageManager(LanroNo plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;

        // Create namespaced keys for PDC storage
        this.inventoryKey = new NamespacedKey(plugin, "vault_inventory");
        this.slotsKey = new NamespacedKey(plugin, "vault_slots");
        this.timestampKey = new NamespacedKey(plugin, "vault_timestamp");
    }

    @Override
    public void initialize() throws Exception {
        plugin.getLogger().info("PDC Storage initialized - data stored on player entities");
        // No initialization needed for PDC
    }

    @Override
    public CompletableFuture<VaultData> loadVault(Player player) {
        // runOnMainThread is the executor, so the read runs on the main thread, or inline while
        // the plugin is disabling.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The identifier depends on config.useUUIDs(); changing that setting changes which
                // identifiers findPlayer matches.
                String identifier = PlayerIdentifier.get(player, config.useUUIDs());
                
                // Get data from player's PDC
                PersistentDataContainer pdc = player.getPersistentDataContainer();
                
                // Check if vault exists
                if (!pdc.has(inventoryKey, PersistentDataType.STRING)) {
                    // A missing inventory key means no vault, and callers get null.
                    return null; // No vault data
                }

                // Get stored values
                String encodedInventory = pdc.get(inventoryKey, PersistentDataType.STRING);
                Integer slots = pdc.get(slotsKey, PersistentDataType.INTEGER);
                Long timestamp = pdc.get(timestampKey, PersistentDataType.LONG);

                // The timestamp is optional; the current time is used when it is absent.
                if (encodedInventory == null || slots == null) {
                    return null; // Incomplete data
                }

                // Deserialize items
                ItemStack[] items = ItemSerializer.deserialize(encodedInventory);
                
                // Handle slot count mismatch
                if (items.length != slots) {
                    ItemStack[] resized = new ItemStack[slots];
                    System.arraycopy(items, 0, resized, 0, Math.min(items.length, slots));
                    items = resized;
                }

                return new VaultData(
                    identifier,
                    items,
                    slots,
                    timestamp != null ? timestamp : System.currentTimeMillis()
                );

            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, 
                    "Failed to load vault from PDC for " + player.getName(), e);
                throw new CompletionException(e); // not "no vault": a new one would be saved over it
            }
        }, this::runOnMainThread); // the player's data is read on the main thread, which writes it
    }

    /**
     * This always completes with null, even when that player is online.
     */
    @Override
    public CompletableFuture<VaultData> loadVault(String identifier) {
        // PDC doesn't support offline players, so we can't load by identifier
        // in a meaningful way. Return null for all offline loads.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> saveVault(Player player, ItemStack[] items, int totalSlots) {
        // Serialization runs on the common pool. The returned future completes once the PDC write
        // is queued, not once it is done. Errors are logged and the future still completes
        // normally.
        return CompletableFuture.runAsync(() -> {
            try {
                // Serialize items
                String encoded = ItemSerializer.serialize(items);
                long timestamp = System.currentTimeMillis();

                // Store in player's PDC
                // Must be done on main thread
                runOnMainThread(() -> {
                    try {
                        PersistentDataContainer pdc = player.getPersistentDataContainer();
                        pdc.set(inventoryKey, PersistentDataType.STRING, encoded);
                        pdc.set(slotsKey, PersistentDataType.INTEGER, totalSlots);
                        pdc.set(timestampKey, PersistentDataType.LONG, timestamp);
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.SEVERE, 
                            "Failed to save vault to PDC for " + player.getName(), e);
                    }
                });

            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, 
                    "Failed to serialize vault for " + player.getName(), e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVault(String identifier, ItemStack[] items, int totalSlots) {
        // PDC doesn't support offline players
        // Try to find the player by identifier
        Player player = findPlayer(identifier);
        if (player != null) {
            return saveVault(player, items, totalSlots);
        }
        
        plugin.getLogger().warning("Cannot save vault for offline player with PDC storage: " + identifier);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Boolean> vaultExists(String identifier) {
        // For PDC, we need to find the player
        Player player = findPlayer(identifier);
        if (player == null) {
            return CompletableFuture.completedFuture(false);
        }

        // The PDC is read on a common-pool thread here, not through runOnMainThread.
        return CompletableFuture.supplyAsync(() -> {
            PersistentDataContainer pdc = player.getPersistentDataContainer();
            return pdc.has(inventoryKey, PersistentDataType.STRING);
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(String identifier) {
        Player player = findPlayer(identifier);
        if (player == null) {
            return CompletableFuture.completedFuture(null);
        }

        // The future completes when the removal task is queued, before the keys are removed. This
        // uses the scheduler directly, not runOnMainThread.
        return CompletableFuture.runAsync(() -> {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                PersistentDataContainer pdc = player.getPersistentDataContainer();
                pdc.remove(inventoryKey);
                pdc.remove(slotsKey);
                pdc.remove(timestampKey);
            });
        });
    }

    @Override
    public CompletableFuture<Void> saveSnapshot(String identifier, ItemStack[] items, int totalSlots, String triggerType) {
        // PDC storage does not support history
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<SnapshotData>> getSnapshots(String identifier, int limit) {
        return CompletableFuture.completedFuture(new ArrayList<>());
    }

    @Override
    public CompletableFuture<SnapshotData> getSnapshot(long snapshotId) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> pruneSnapshots(String identifier, int keepLatest) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() throws Exception {
        plugin.getLogger().info("PDC Storage closed.");
    }

    @Override
    public StorageType getType() {
        return StorageType.PDC;
    }

    @Override
    public boolean supportsOfflineAccess() {
        // This gives the same result as the interface default for PDC.
        return false;
    }

    /**
     * Runs a PDC write on the main thread; while the plugin is disabling the scheduler
     * takes no tasks, so the shutdown save writes at once.
     */
    private void runOnMainThread(Runnable task) {
        if (plugin.isEnabled()) plugin.getServer().getScheduler().runTask(plugin, task);
        else task.run();
    }

    /**
     * Finds an online player by their identifier.
     * 
     * @param identifier UUID or player name
     * @return The player if found and online, null otherwise
     */
    private Player findPlayer(String identifier) {
        // Try to find by iterating online players
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // The identifier must use the same form, UUID or name, that config.useUUIDs() selects.
            // Each call scans every online player.
            if (PlayerIdentifier.get(player, config.useUUIDs()).equals(identifier)) {
                return player;
            }
        }
        return null;
    }
}
