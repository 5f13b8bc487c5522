package com.lanrono.vault;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.storage.SnapshotData;
import com.lanrono.storage.StorageManager;
import com.lanrono.storage.VaultData;
import com.lanrono.util.PlayerIdentifier;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles all snapshot logic:
 *   - Periodic scheduled snapshots for online players' cached vaults
 *   - On-login and on-logout snapshots
 *   - Manual (admin-triggered) snapshots
 *   - Applying a rollback by restoring a snapshot to the live vault
 *   - Pruning old snapshots so the storage stays bounded
 */
public class RollbackManager {

    private final LanroNo plugin;
    private final ConfigManager config;
    private final StorageManager storage;
    private final VaultManager vaultManager;

    private BukkitTask scheduledTask;

    public RollbackManager(LanroNo plugin, ConfigManager config,
                           StorageManager storage, VaultManager vaultManager) {
        this.plugin       = plugin;
        this.config       = config;
        this.storage      = storage;
        this.vaultManager = vaultManager;
    }

    // ── Scheduled snapshot task ──────────────────────────────────────────

    /**
     * Starts the repeating task that snapshots all online players' vaults.
     */
    public void startScheduledTask() {
        // Cancelling first means calling this again replaces the timer instead of adding a second
        // one.
        stopScheduledTask();

        long intervalMinutes = config.getRollbackIntervalMinutes();
        if (intervalMinutes <= 0) {
            plugin.getLogger().info("[Rollback] Scheduled snapshots disabled (interval <= 0).");
            return;
        }
        // At 20 ticks a second, 5 minutes gives 5 * 60 * 20 = 6000 ticks.
        long intervalTicks = intervalMinutes * 60L * 20L; // convert min → ticks

        // Runs off the main thread. Each snapshot save is itself asynchronous.
        scheduledTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                this::takeScheduledSnapshots,
                intervalTicks,   // first run after one interval
                intervalTicks);  // then repeat

        plugin.getLogger().info("[Rollback] Scheduled snapshot task started — every "
                + intervalMinutes + " minute(s).");
    }

    public void stopScheduledTask() {
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    private void takeScheduledSnapshots() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            String id = PlayerIdentifier.get(player, config.useUUIDs());
            // Only snapshot if already in memory (guaranteed to be current)
            VaultData data = vaultManager.getCachedData(id);
            // Players with no cached vault are skipped, so no storage read happens here.
            if (data == null) continue;
            takeSnapshot(id, data.getItems(), data.getTotalSlots(), "SCHEDULED");
        }
        if (config.isDebugEnabled())
            plugin.getLogger().info("[Rollback] Scheduled snapshots fired for "
                    + Bukkit.getOnlinePlayers().size() + " online player(s).");
    }

    // ── Event-driven snapshots ───────────────────────────────────────────

    /**
     * Snapshots the player's stored vault when they join.
     */
    public void onPlayerLogin(Player player) {
        if (!config.isRollbackOnLogin()) return;
        String id = PlayerIdentifier.get(player, config.useUUIDs());
        // Login snapshots read from storage, not from the cache, so they capture the last saved
        // state.
        storage.loadVault(id).thenAccept(data -> {
            if (data == null) return;
            takeSnapshot(id, data.getItems(), data.getTotalSlots(), "LOGIN");
        }).exceptionally(ex -> {
            plugin.getLogger().log(Level.WARNING,
                    "[Rollback] Failed login snapshot for " + player.getName(), ex);
            return null;
        });
    }

    /**
     * Snapshots the player's cached vault when they quit.
     * Must be called before the vault cache is evicted,
     * so we capture the final state of their vault.
     */
    public void onPlayerLogout(Player player) {
        if (!config.isRollbackOnLogout()) return;
        String id = PlayerIdentifier.get(player, config.useUUIDs());
        VaultData data = vaultManager.getCachedData(id);
        // When the cache has already been evicted there is nothing to capture, and no snapshot is
        // taken.
        if (data == null) return;
        takeSnapshot(id, data.getItems(), data.getTotalSlots(), "LOGOUT");
    }

    /**
     * Snapshots the final state of a vault when its session is closed.
     *
     * @param id       player identifier (UUID or name)
     * @param snapshot vault data to snapshot
     */
    public void onPlayerVaultClose(Player player, String id, VaultData snapshot) {
        // This is controlled by the logout setting and recorded with the LOGOUT trigger.
        if (!config.isRollbackOnLogout()) return;
        if (snapshot == null) return;
        // Use the ID passed in rather than deriving it from the player object.
        takeSnapshot(id, snapshot.getItems(), snapshot.getTotalSlots(), "LOGOUT");
    }

    /**
     * Manually snapshot a player's current vault (from cache if available,
     * otherwise from DB).
     *
     * @return a future that completes when the snapshot has been saved
     */
    public CompletableFuture<Void> takeManualSnapshot(String id) {
        VaultData data = vaultManager.getCachedData(id);
        if (data != null) {
            return takeSnapshotAsync(id, data.getItems(), data.getTotalSlots(), "MANUAL");
        }
        // Not cached — load from DB first
        return storage.loadVault(id).thenCompose(loaded -> {
            // When no vault is cached or stored, the future completes with null and nothing is
            // saved.
            if (loaded == null) return CompletableFuture.completedFuture(null);
            return takeSnapshotAsync(id, loaded.getItems(), loaded.getTotalSlots(), "MANUAL");
        });
    }

    // ── Core snapshot logic ──────────────────────────────────────────────

    /**
     * Saves a snapshot (fire-and-forget, errors are logged).
     */
    private void takeSnapshot(String id, ItemStack[] items, int totalSlots, String trigger) {
        // Logs failures from both the save and the prune, so callers need not handle the future.
        takeSnapshotAsync(id, items, totalSlots, trigger).exceptionally(ex -> {
            plugin.getLogger().log(Level.WARNING, "[Rollback] Snapshot failed for " + id, ex);
            return null;
        });
    }

    /**
     * Saves a snapshot and prunes old ones afterward.
     */
    private CompletableFuture<Void> takeSnapshotAsync(String id, ItemStack[] items,
                                                       int totalSlots, String trigger) {
        // The limit is read on each call. Pruning runs after the save, so the new snapshot counts
        // toward it.
        int keepLatest = config.getRollbackMaxSnapshots();
        return storage.saveSnapshot(id, items, totalSlots, trigger)
                .thenCompose(ignored -> storage.pruneSnapshots(id, keepLatest));
    }

    // ── Rollback (apply a snapshot) ──────────────────────────────────────

    /**
     * Applies a chosen snapshot to the player's live vault.
     *
     * Steps:
     *   1. Load the snapshot items from DB.
     *   2. Take a "MANUAL" snapshot of the current vault so the admin can undo.
     *   3. Write the snapshot items to the DB as the new vault.
     *   4. Update the in-memory cache.
     *   5. Close the target player's inventory if they have an open vault session.
     *   6. Notify the admin and the target (if their vault was open).
     *
     * @param admin        the admin performing the rollback (for messages)
     * @param id      the player whose vault is being rolled back
     * @param snapshotId   which snapshot to restore
     * @return true if successful
     */
    public CompletableFuture<Boolean> applyRollback(Player admin, String id, long snapshotId) {
        // When the snapshot is missing, the admin gets a message on the main thread and the vault
        // is left untouched.
        return storage.getSnapshot(snapshotId).thenCompose(snap -> {
            if (snap == null) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                    admin.sendMessage(Component.text(
                        "§cSnapshot not found (id=" + snapshotId + ").")));
                return CompletableFuture.completedFuture(false);
            }

            // Step 2: take a pre-rollback safety snapshot
            return takeManualSnapshot(id).thenCompose(ignored ->
                // Step 3: write restored items to DB
                storage.saveVault(id, snap.getItems(), snap.getTotalSlots())
            ).thenApply(saved -> {
                // Step 4: update cache
                VaultData restored = new VaultData(id, snap.getItems(),
                        snap.getTotalSlots(), System.currentTimeMillis());
                // The cache is updated only after the storage write has completed. Its timestamp
                // is the time of restore, not the time of the snapshot.
                vaultManager.updateCache(id, restored);

                // Step 5: force-close the target player's inventory if online
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        String pid = PlayerIdentifier.get(online, config.useUUIDs());
                        // Players are matched with the same UUID-or-name rule used to build the
                        // identifier. Only players with an open vault session are closed and
                        // notified.
                        if (pid.equals(id) && vaultManager.hasActiveSession(online)) {
                            // End the session first, so the close does not write the old view over the restored items
                            vaultManager.closeSession(online);
                            online.closeInventory();
                            online.sendMessage(Component.text(
                                "§eYour Ender Vault has been rolled back by an admin."));
                        }
                    }

                    // Step 6: notify admin
                    admin.sendMessage(Component.text(
                        "§aRollback applied! Snapshot: §f" + snap.getFormattedTime()
                        + " §7(" + snap.getTriggerType() + ")"));

                    plugin.getLogger().info("[Rollback] " + admin.getName()
                            + " rolled back vault " + id + " to snapshot #" + snapshotId
                            + " (" + snap.getFormattedTime() + ")");
                });

                // This is returned once the player work is scheduled, before those messages are
                // sent.
                return true;
            });
        }).exceptionally(ex -> {
            plugin.getLogger().log(Level.SEVERE,
                    "[Rollback] Failed to apply rollback for " + id, ex);
            plugin.getServer().getScheduler().runTask(plugin, () ->
                admin.sendMessage(Component.text("§cRollback failed – check console.")));
            return false;
        });
    }

    // ── Convenience ──────────────────────────────────────────────────────

    /**
     * Returns the stored snapshots for the given player, up to the configured maximum.
     */
    public CompletableFuture<List<SnapshotData>> getSnapshots(String id) {
        // The list is capped at the same limit that pruning keeps.
        return storage.getSnapshots(id, config.getRollbackMaxSnapshots());
    }
}
