/*
 * Stores vaults and their snapshots in two MySQL/MariaDB tables through a HikariCP pool: one row
 * per vault identifier, upserted on each save, and a snapshot table that only grows until prune
 * trims it per identifier. The constructor builds each SQL string once from the configured table
 * prefix. initialize must run before any other call, because it creates the pool and the tables
 * that every operation uses. Each operation borrows a pooled connection inside a CompletableFuture
 * task on the default async executor and returns that future. Items are stored as ItemSerializer
 * text; item data that can't be read or written fails the future with CompletionException.
 */
package com.lanrono.storage.impl;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.storage.SnapshotData;
import com.lanrono.storage.StorageManager;
import com.lanrono.storage.StorageType;
import com.lanrono.storage.VaultData;
import com.lanrono.util.ItemSerializer;
import com.lanrono.util.PlayerIdentifier;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * MySQL / MariaDB storage implementation using HikariCP.
 * Tables are named with the configured table prefix.
 */
public class MySQLStorageManager implements StorageManager {

    /**
     * Used only for its logger.
     */
    private final LanroNo plugin;
    /**
     * Supplies the table prefix, the connection and pool settings, the UUID mode for player
     * identifiers and the debug flag.
     */
    private final ConfigManager config;
    /**
     * Null until initialize runs; close checks for that, so it can run after a failed start.
     */
    private HikariDataSource dataSource;

    /**
     * Table names are spliced into the SQL text, because JDBC parameters can bind values but not
     * identifiers; each value goes in through a ? placeholder.
     */
    private final String createVaultsTable;
    private final String createSnapshotsTable;
    private final String selectVault;
    private final String upsertVault;
    private final String deleteVault;
    private final String existsVault;
    private final String insertSnapshot;
    private final String selectSnapshots;
    private final String selectSnapshotById;
    private final String pruneSnapshots;

    public MySQLStorageManager(LanroNo plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        // With a prefix of p_, the tables are p_vaults and p_vault_snapshots.
        String vaultsTable = config.getMySQLTablePrefix() + "vaults";
        String snapshotsTable = config.getMySQLTablePrefix() + "vault_snapshots";

        // The id column is the primary key, so there is exactly one row per identifier; that is
        // what lets the upsert replace a row.
        this.createVaultsTable =
                """
                CREATE TABLE IF NOT EXISTS %s (
                    id             VARCHAR(64) PRIMARY KEY,
                    slot_count     INT         NOT NULL,
                    inventory_data MEDIUMTEXT,
                    last_updated   BIGINT      NOT NULL
                )
                """.formatted(vaultsTable);
        // snapshot_id auto-increments, which orders snapshots taken in the same millisecond. The
        // (identifier, snapshot_time) index serves the newest-first lookups and prune for each
        // player.
        this.createSnapshotsTable =
                """
                CREATE TABLE IF NOT EXISTS %s (
                    snapshot_id    BIGINT      PRIMARY KEY AUTO_INCREMENT,
                    identifier     VARCHAR(64) NOT NULL,
                    slot_count     INT         NOT NULL,
                    inventory_data MEDIUMTEXT,
                    snapshot_time  BIGINT      NOT NULL,
                    trigger_type   VARCHAR(20) NOT NULL DEFAULT 'MANUAL',
                    INDEX idx_snapshots_identifier (identifier, snapshot_time)
                )
                """.formatted(snapshotsTable);

        this.selectVault = "SELECT slot_count, inventory_data, last_updated FROM " + vaultsTable + " WHERE id = ?";
        // ON DUPLICATE KEY UPDATE turns a save of an existing id into an overwrite of all three
        // columns, so a save never adds a second row for that id.
        this.upsertVault =
                """
                INSERT INTO %s (id, slot_count, inventory_data, last_updated)
                VALUES (?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                    slot_count     = VALUES(slot_count),
                    inventory_data = VALUES(inventory_data),
                    last_updated   = VALUES(last_updated)
                """.formatted(vaultsTable);
        this.deleteVault = "DELETE FROM " + vaultsTable + " WHERE id = ?";
        this.existsVault = "SELECT 1 FROM " + vaultsTable + " WHERE id = ? LIMIT 1";

        // snapshot_id is left out so that the database assigns it.
        this.insertSnapshot =
                """
                INSERT INTO %s
                    (identifier, slot_count, inventory_data, snapshot_time, trigger_type)
                VALUES (?, ?, ?, ?, ?)
                """.formatted(snapshotsTable);
        // Newest first. snapshot_id DESC orders snapshots with equal times by insertion, and the
        // second parameter caps the number of rows.
        this.selectSnapshots =
                """
                SELECT snapshot_id, identifier, slot_count, inventory_data,
                       snapshot_time, trigger_type
                FROM %s
                WHERE identifier = ?
                ORDER BY snapshot_time DESC, snapshot_id DESC
                LIMIT ?
                """.formatted(snapshotsTable);
        this.selectSnapshotById =
                """
                SELECT snapshot_id, identifier, slot_count, inventory_data,
                       snapshot_time, trigger_type
                FROM %s
                WHERE snapshot_id = ?
                """.formatted(snapshotsTable);
        // MariaDB and MySQL refuse LIMIT inside an IN subquery: wrap it in a derived table.
        this.pruneSnapshots =
                """
                DELETE FROM %1$s
                WHERE identifier = ?
                  AND snapshot_id NOT IN (
                      SELECT snapshot_id FROM (
                          SELECT snapshot_id FROM %1$s
                          WHERE identifier = ?
                          ORDER BY snapshot_time DESC, snapshot_id DESC
                          LIMIT ?
                      ) AS kept
                  )
                """.formatted(snapshotsTable);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void initialize() throws Exception {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("LanroNo-MySQL");
        hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
        // The SSL flag comes from config. allowPublicKeyRetrieval lets the driver fetch the
        // server's RSA key for password login without SSL, and characterEncoding=utf8 sets the
        // text encoding.
        hikariConfig.setJdbcUrl("jdbc:mysql://" + config.getMySQLHost() + ":" + config.getMySQLPort()
                + "/" + config.getMySQLDatabase()
                + "?useSSL=" + config.getMySQLUseSSL()
                + "&allowPublicKeyRetrieval=true&characterEncoding=utf8");
        hikariConfig.setUsername(config.getMySQLUsername());
        hikariConfig.setPassword(config.getMySQLPassword());
        hikariConfig.setMaximumPoolSize(config.getPoolMaxSize());
        hikariConfig.setMinimumIdle(config.getPoolMinIdle());
        hikariConfig.setMaxLifetime(config.getPoolMaxLifetime());
        hikariConfig.setConnectionTimeout(config.getPoolConnectionTimeout());
        hikariConfig.setIdleTimeout(config.getPoolIdleTimeout());
        // Driver-side statement caching: the eight prepared queries are reused on every call, and
        // a cache of 25 holds them all.
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "25");
        hikariConfig.addDataSourceProperty("useServerPrepStmts", "true");

        // The pool is built before the tables are created; a connection or DDL failure throws out
        // of initialize.
        dataSource = new HikariDataSource(hikariConfig);
        createTables();
        plugin.getLogger().info("MySQL storage initialised: " + config.getMySQLHost() + ":"
                + config.getMySQLPort() + "/" + config.getMySQLDatabase());
    }

    private void createTables() throws SQLException {
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {
            // IF NOT EXISTS makes this a no-op on restart. Existing tables are not altered, so a
            // changed column list in these strings does not reach a database that already has the
            // tables.
            st.execute(createVaultsTable);
            st.execute(createSnapshotsTable);
        }
    }

    @Override
    public void close() throws Exception {
        // The guard makes close harmless before initialize or when it is called twice.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("MySQL connection pool closed.");
        }
    }

    @Override
    public StorageType getType() {
        return StorageType.MYSQL;
    }

    // ── Vault operations ──────────────────────────────────────────────────────

    @Override
    public CompletableFuture<VaultData> loadVault(Player player) {
        // The Player overloads only build the identifier in the configured mode and delegate to
        // the String overloads.
        return loadVault(PlayerIdentifier.get(player, config.useUUIDs()));
    }

    @Override
    public CompletableFuture<VaultData> loadVault(String identifier) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(selectVault)) {
                ps.setString(1, identifier);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row gives null rather than an empty vault, so callers can tell a
                    // new vault from an empty one.
                    if (!rs.next()) return null;

                    int  slotCount     = rs.getInt("slot_count");
                    String inventoryData = rs.getString("inventory_data");
                    long lastUpdated   = rs.getLong("last_updated");

                    // The catch below handles only SQLException, so a CompletionException thrown
                    // from this call fails the future.
                    ItemStack[] items = deserializeSafe(inventoryData, slotCount, identifier, "loadVault");

                    return new VaultData(identifier, items, slotCount, lastUpdated);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load vault: " + identifier, e);
                return null;
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVault(Player player, ItemStack[] items, int totalSlots) {
        return saveVault(PlayerIdentifier.get(player, config.useUUIDs()), items, totalSlots);
    }

    @Override
    public CompletableFuture<Void> saveVault(String identifier, ItemStack[] items, int totalSlots) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(upsertVault)) {
                ps.setString(1, identifier);
                ps.setInt(2, totalSlots);
                // A serialization failure throws before executeUpdate, so the stored row is left
                // as it was.
                ps.setString(3, serializeSafe(items, identifier, "saveVault"));
                // last_updated is the time of the save, not a value passed in by the caller.
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save vault: " + identifier, e);
                // Rethrown wrapped so that callers who join see the failure; among the operations
                // here, only a failed vault save fails its future on an SQL error.
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> vaultExists(String identifier) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(existsVault)) {
                ps.setString(1, identifier);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to check vault existence: " + identifier, e);
                // A lookup failure reports false, the same as a vault that does not exist.
                return false;
            }
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(String identifier) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(deleteVault)) {
                ps.setString(1, identifier);
                ps.executeUpdate();
            } catch (SQLException e) {
                // The failure is only logged; the future still completes normally.
                plugin.getLogger().log(Level.SEVERE, "Failed to delete vault: " + identifier, e);
            }
        });
    }

    // ── Snapshot operations ────────────────────────────────────────────────────

    @Override
    public CompletableFuture<Void> saveSnapshot(String identifier, ItemStack[] items, int totalSlots,
                                                 String triggerType) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(insertSnapshot)) {
                ps.setString(1, identifier);
                ps.setInt(2, totalSlots);
                ps.setString(3, serializeSafe(items, identifier, "saveSnapshot"));
                // snapshot_time is the insert time; the rows are ordered by it later.
                ps.setLong(4, System.currentTimeMillis());
                ps.setString(5, triggerType);
                ps.executeUpdate();

                if (config.isDebugEnabled()) {
                    plugin.getLogger().info("[Debug] Snapshot saved for " + identifier
                            + " trigger=" + triggerType);
                }
            } catch (SQLException e) {
                // A failed snapshot is only logged, so whatever triggered it goes on.
                plugin.getLogger().log(Level.SEVERE, "Failed to save snapshot for: " + identifier, e);
            }
        });
    }

    @Override
    public CompletableFuture<List<SnapshotData>> getSnapshots(String identifier, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<SnapshotData> list = new ArrayList<>();
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(selectSnapshots)) {
                ps.setString(1, identifier);
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(mapRow(rs));
                    }
                }
            } catch (SQLException e) {
                // On failure the rows read so far are returned, which may be none.
                plugin.getLogger().log(Level.SEVERE, "Failed to fetch snapshots for: " + identifier, e);
            }
            return list;
        });
    }

    @Override
    public CompletableFuture<SnapshotData> getSnapshot(long snapshotId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(selectSnapshotById)) {
                ps.setLong(1, snapshotId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return mapRow(rs);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to fetch snapshot id=" + snapshotId, e);
            }
            // Reached both for an unknown id and after an error.
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> pruneSnapshots(String identifier, int keepLatest) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(pruneSnapshots)) {
                // identifier is bound twice: once for the outer DELETE and once for the inner list
                // of rows to keep, which is capped by keepLatest. With five snapshots and
                // keepLatest 2, the two newest stay and three are deleted; with keepLatest 0 the
                // kept list is empty and all are deleted. Other identifiers are untouched.
                ps.setString(1, identifier);
                ps.setString(2, identifier);
                ps.setInt(3, keepLatest);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to prune snapshots for: " + identifier, e);
            }
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private SnapshotData mapRow(ResultSet rs) throws SQLException {
        // Reads one row from either snapshot query; both select the same six columns.
        long   id            = rs.getLong("snapshot_id");
        String identifier    = rs.getString("identifier");
        int    slotCount     = rs.getInt("slot_count");
        String inventoryData = rs.getString("inventory_data");
        long   time          = rs.getLong("snapshot_time");
        String trigger       = rs.getString("trigger_type");

        ItemStack[] items = deserializeSafe(inventoryData, slotCount, identifier, "mapRow(snapshot)");
        return new SnapshotData(id, identifier, items, slotCount, time, trigger);
    }

    /**
     * Deserializes stored items into an array of exactly slotCount entries.
     * Missing or null data yields an empty array of that size; unreadable data
     * fails the read (logged at SEVERE with the identifier and context), so it is never saved over.
     */
    private ItemStack[] deserializeSafe(String inventoryData, int slotCount,
                                         String identifier, String context) {
        // A null or empty column gives an empty array of slotCount entries.
        if (inventoryData == null || inventoryData.isEmpty()) {
            return new ItemStack[slotCount];
        }
        try {
            ItemStack[] items = ItemSerializer.deserialize(inventoryData);
            if (items == null) return new ItemStack[slotCount];
            // The stored length and slot_count can differ, and slot_count wins. With 27 stored
            // items and slot_count 18, items 0 to 17 are kept and the rest dropped; with 9 stored
            // and 18 slots, the tail is padded with nulls.
            if (items.length != slotCount) {
                ItemStack[] resized = new ItemStack[slotCount];
                System.arraycopy(items, 0, resized, 0, Math.min(items.length, slotCount));
                return resized;
            }
            return items;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "[MySQL] Failed to deserialize inventory data [context=" + context
                    + ", id=" + identifier + "]. The stored data is kept.", e);
            // Rethrown so that loadVault, getSnapshots and getSnapshot fail instead of returning
            // an empty vault.
            throw new CompletionException(e);
        }
    }

    /**
     * Serializes items; a failure fails the write, so the stored items are kept.
     */
    private String serializeSafe(ItemStack[] items, String identifier, String context) {
        try {
            return ItemSerializer.serialize(items);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "[MySQL] Failed to serialize inventory data [context=" + context
                    + ", id=" + identifier + "].", e);
            throw new CompletionException(e);
        }
    }
}
