/*
 * Stores per-identifier inventory vaults and a history of vault snapshots in one SQLite file,
 * reached through a HikariCP connection pool. initialize builds the pool from ConfigManager
 * settings and creates the tables and index. Every other vault and snapshot method reads the data
 * source it sets, and close shuts that pool. Each vault and snapshot method returns a
 * CompletableFuture whose task borrows one pooled connection, runs one prepared statement and
 * hands the connection back when its try block ends. Items are turned into text by serializeSafe
 * on the way in and back into arrays by deserializeSafe on the way out; both turn ItemSerializer
 * failures into a failed future. Errors are handled differently per method: some log and return
 * null, false or an empty list, while saveVault also fails its future.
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

import java.io.File;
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
 * SQLite storage implementation using HikariCP and WAL journal mode.
 */
public class SQLiteStorageManager implements StorageManager {

    private final LanroNo plugin;
    private final ConfigManager config;
    private final File databaseFile;
    /**
     * Stays null until initialize runs, so initialize must come before any vault or snapshot call;
     * close and the metrics getters check for null so they work without it.
     */
    private HikariDataSource dataSource;

    /**
     * One row per identifier; inventory_data holds ItemSerializer text and may be null, and
     * last_updated is epoch milliseconds written on each save.
     */
    private static final String CREATE_VAULTS_TABLE =
            """
            CREATE TABLE IF NOT EXISTS vaults (
                id             VARCHAR(64) PRIMARY KEY,
                slot_count     INTEGER     NOT NULL,
                inventory_data TEXT,
                last_updated   BIGINT      NOT NULL
            )
            """;

    /**
     * History rows, many per identifier; with SQLite AUTOINCREMENT an id is not reused after
     * pruning deletes its row, so a snapshot id read earlier cannot later point at a different
     * snapshot.
     */
    private static final String CREATE_SNAPSHOTS_TABLE =
            """
            CREATE TABLE IF NOT EXISTS vault_snapshots (
                snapshot_id    INTEGER PRIMARY KEY AUTOINCREMENT,
                identifier     VARCHAR(64) NOT NULL,
                slot_count     INTEGER     NOT NULL,
                inventory_data TEXT,
                snapshot_time  BIGINT      NOT NULL,
                trigger_type   VARCHAR(20) NOT NULL DEFAULT 'MANUAL'
            )
            """;

    /**
     * Covers both the identifier filter and the newest-first order used by SELECT_SNAPSHOTS and
     * the subquery in PRUNE_SNAPSHOTS.
     */
    private static final String CREATE_SNAPSHOTS_IDX =
            "CREATE INDEX IF NOT EXISTS idx_snapshots_identifier " +
            "ON vault_snapshots (identifier, snapshot_time DESC)";

    private static final String SELECT_VAULT =
            "SELECT slot_count, inventory_data, last_updated FROM vaults WHERE id = ?";
    /**
     * Inserts a new row or, when the id already exists, overwrites the existing row's three data
     * columns with the proposed values, which SQLite exposes as excluded.
     */
    private static final String UPSERT_VAULT =
            """
            INSERT INTO vaults (id, slot_count, inventory_data, last_updated)
            VALUES (?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                slot_count     = excluded.slot_count,
                inventory_data = excluded.inventory_data,
                last_updated   = excluded.last_updated
            """;
    private static final String DELETE_VAULT = "DELETE FROM vaults WHERE id = ?";
    /**
     * Fetches only a constant, so an existence check never reads or decodes the inventory text.
     */
    private static final String EXISTS_VAULT = "SELECT 1 FROM vaults WHERE id = ? LIMIT 1";

    private static final String INSERT_SNAPSHOT =
            """
            INSERT INTO vault_snapshots
                (identifier, slot_count, inventory_data, snapshot_time, trigger_type)
            VALUES (?, ?, ?, ?, ?)
            """;
    private static final String SELECT_SNAPSHOTS =
            """
            SELECT snapshot_id, identifier, slot_count, inventory_data,
                   snapshot_time, trigger_type
            FROM vault_snapshots
            WHERE identifier = ?
            ORDER BY snapshot_time DESC
            LIMIT ?
            """;
    private static final String SELECT_SNAPSHOT_BY_ID =
            """
            SELECT snapshot_id, identifier, slot_count, inventory_data,
                   snapshot_time, trigger_type
            FROM vault_snapshots
            WHERE snapshot_id = ?
            """;
    /**
     * Deletes every snapshot of the identifier that is not among its newest N. For example, with
     * 12 snapshots and N = 10, the two oldest go; with N = 0 the subquery is empty and all of them
     * go. When several snapshots share a timestamp at the cut-off, which of them survive is not
     * fixed by the ordering.
     */
    private static final String PRUNE_SNAPSHOTS =
            """
            DELETE FROM vault_snapshots
            WHERE identifier = ?
              AND snapshot_id NOT IN (
                  SELECT snapshot_id FROM vault_snapshots
                  WHERE identifier = ?
                  ORDER BY snapshot_time DESC
                  LIMIT ?
              )
            """;

    public SQLiteStorageManager(LanroNo plugin, ConfigManager config, File databaseFile) {
        this.plugin = plugin;
        this.config = config;
        this.databaseFile = databaseFile;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void initialize() throws Exception {
        // The SQLite driver creates the database file itself but not missing parent directories,
        // so they are made first.
        if (!databaseFile.getParentFile().exists()) {
            databaseFile.getParentFile().mkdirs();
        }

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("LanroNo-SQLite");
        hikariConfig.setDriverClassName("org.sqlite.JDBC");
        hikariConfig.setJdbcUrl("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        // The pool size comes from config, while at least one idle connection is kept open for
        // quick reuse.
        hikariConfig.setMaximumPoolSize(config.getSQLitePoolSize());
        hikariConfig.setMinimumIdle(1);
        hikariConfig.setIdleTimeout(60_000);
        hikariConfig.setMaxLifetime(120_000);
        hikariConfig.setConnectionTimeout(30_000);
        // These entries are handed to the JDBC driver as connection properties; the last four are
        // SQLite settings, including the WAL journal mode named in the class comment.
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "25");
        hikariConfig.addDataSourceProperty("journal_mode", "WAL");
        hikariConfig.addDataSourceProperty("synchronous", "NORMAL");
        hikariConfig.addDataSourceProperty("cache_size", "10000");
        hikariConfig.addDataSourceProperty("temp_store", "MEMORY");

        // createTables borrows a connection from this pool, so the pool must exist before the
        // schema step runs.
        dataSource = new HikariDataSource(hikariConfig);
        createTables();
        plugin.getLogger().info("SQLite storage initialised: " + databaseFile.getName());
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on each startup leaves existing tables,
     * rows and the index untouched.
     */
    private void createTables() throws SQLException {
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {
            st.execute(CREATE_VAULTS_TABLE);
            st.execute(CREATE_SNAPSHOTS_TABLE);
            st.execute(CREATE_SNAPSHOTS_IDX);
        }
    }

    @Override
    public void close() throws Exception {
        // Guards against initialize never having created the pool and against a second close call.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("SQLite connection pool closed.");
        }
    }

    @Override
    public StorageType getType() {
        return StorageType.SQLITE;
    }

    // ── Vault operations ──────────────────────────────────────────────────────

    @Override
    public CompletableFuture<VaultData> loadVault(Player player) {
        // Turns the player into its storage key using the config's UUID setting, then hands off to
        // the String overload, which does the work.
        return loadVault(PlayerIdentifier.get(player, config.useUUIDs()));
    }

    @Override
    public CompletableFuture<VaultData> loadVault(String identifier) {
        // With no executor given, the task runs on the common ForkJoinPool rather than the calling
        // thread.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_VAULT)) {
                ps.setString(1, identifier);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row yields null; an SQLException below also yields null, so a
                    // caller cannot tell "no vault" from "read failed" by the result alone.
                    if (!rs.next()) return null;

                    int  slotCount     = rs.getInt("slot_count");
                    String inventoryData = rs.getString("inventory_data");
                    long lastUpdated   = rs.getLong("last_updated");

                    // A decode failure arrives as a CompletionException, which the SQLException
                    // catch does not handle, so the returned future fails instead of completing
                    // with an empty vault.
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
        // Resolves the player to the same kind of key as loadVault(Player), so both overloads
        // address the same row for a given setting.
        return saveVault(PlayerIdentifier.get(player, config.useUUIDs()), items, totalSlots);
    }

    @Override
    public CompletableFuture<Void> saveVault(String identifier, ItemStack[] items, int totalSlots) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(UPSERT_VAULT)) {
                ps.setString(1, identifier);
                ps.setInt(2, totalSlots);
                ps.setString(3, serializeSafe(items, identifier, "saveVault"));
                // The row's timestamp is taken when the task runs, not when saveVault was called.
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save vault: " + identifier, e);
                // Unlike delete and snapshot writes, a failed save fails the returned future, so
                // callers can react to a vault that was not written.
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> vaultExists(String identifier) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(EXISTS_VAULT)) {
                ps.setString(1, identifier);
                try (ResultSet rs = ps.executeQuery()) {
                    // True when any matching row exists, whatever its contents.
                    return rs.next();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to check vault existence: " + identifier, e);
                return false;
            }
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(String identifier) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(DELETE_VAULT)) {
                ps.setString(1, identifier);
                ps.executeUpdate();
            } catch (SQLException e) {
                // The error is only logged, so the returned future still completes normally after
                // a failed delete.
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
                 PreparedStatement ps = conn.prepareStatement(INSERT_SNAPSHOT)) {
                ps.setString(1, identifier);
                ps.setInt(2, totalSlots);
                // A serialization failure escapes as a CompletionException and fails the future
                // before any row is written, whereas a database error afterwards is only logged.
                ps.setString(3, serializeSafe(items, identifier, "saveSnapshot"));
                ps.setLong(4, System.currentTimeMillis());
                // triggerType is stored as given; the column default applies only to inserts that
                // leave the column out, which this statement never does.
                ps.setString(5, triggerType);
                ps.executeUpdate();

                if (config.isDebugEnabled()) {
                    plugin.getLogger().info("[Debug] Snapshot saved for " + identifier
                            + " trigger=" + triggerType);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save snapshot for: " + identifier, e);
            }
        });
    }

    @Override
    public CompletableFuture<List<SnapshotData>> getSnapshots(String identifier, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<SnapshotData> list = new ArrayList<>();
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_SNAPSHOTS)) {
                ps.setString(1, identifier);
                // Bounds the newest-first result; in SQLite a negative LIMIT means no upper bound,
                // so every snapshot of the identifier is returned.
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // If any row fails to decode, the escaping CompletionException fails the
                        // whole future and the rows gathered so far are dropped.
                        list.add(mapRow(rs));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to fetch snapshots for: " + identifier, e);
            }
            // On a database error the list is returned as built so far, usually empty, instead of
            // failing the future.
            return list;
        });
    }

    @Override
    public CompletableFuture<SnapshotData> getSnapshot(long snapshotId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(SELECT_SNAPSHOT_BY_ID)) {
                ps.setLong(1, snapshotId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return mapRow(rs);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to fetch snapshot id=" + snapshotId, e);
            }
            // Reached both when no snapshot has that id and after a logged database error.
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> pruneSnapshots(String identifier, int keepLatest) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(PRUNE_SNAPSHOTS)) {
                // The identifier is bound twice because both the outer DELETE and the keep-list
                // subquery filter on it; the third parameter is the LIMIT.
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
        // Reads the row the cursor is currently on, so callers must have called next() and seen
        // true first.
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
        // A null or empty column means the slots were stored with no data, so an all-null array of
        // the stored size is returned.
        if (inventoryData == null || inventoryData.isEmpty()) {
            return new ItemStack[slotCount];
        }
        try {
            ItemStack[] items = ItemSerializer.deserialize(inventoryData);
            if (items == null) return new ItemStack[slotCount];
            // Forces the array to the stored slot count. For example, 54 decoded items with
            // slotCount 27 keep the first 27; 27 items with slotCount 54 fill slots 0 to 26 and
            // leave 27 to 53 null.
            if (items.length != slotCount) {
                ItemStack[] resized = new ItemStack[slotCount];
                System.arraycopy(items, 0, resized, 0, Math.min(items.length, slotCount));
                return resized;
            }
            return items;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "[SQLite] Failed to deserialize inventory data [context=" + context
                    + ", id=" + identifier + "]. The stored data is kept.", e);
            // Failing the read here keeps callers from receiving an empty vault that a later save
            // could write over the stored text.
            throw new CompletionException(e);
        }
    }

    /**
     * Serializes items; a failure fails the write, so the stored items are kept.
     */
    private String serializeSafe(ItemStack[] items, String identifier, String context) {
        try {
            // If serialization throws, the caller's write never reaches the database, so the
            // previously stored row stays as it was.
            return ItemSerializer.serialize(items);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "[SQLite] Failed to serialize inventory data [context=" + context
                    + ", id=" + identifier + "].", e);
            throw new CompletionException(e);
        }
    }

    // ── Metrics ───────────────────────────────────────────────────────────────

    public int getActiveConnections() {
        // Reports zero before initialize has created the pool; otherwise reads the live count from
        // the pool's MXBean.
        return dataSource != null
                ? dataSource.getHikariPoolMXBean().getActiveConnections() : 0;
    }

    public int getIdleConnections() {
        return dataSource != null
                ? dataSource.getHikariPoolMXBean().getIdleConnections() : 0;
    }
}
