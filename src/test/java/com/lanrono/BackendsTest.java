/*
 * Runs the plugin on a test server with PDC, MySQL and SQLite storage. The tests check that PDC
 * keeps vaults only on the player, that MySQL keeps vaults and pruned snapshots across a restart
 * and a rollback, and that both database backends meet the same StorageManager contract.
 * TestServer drives scripted commands (join, open, put, click, close, wait, restart) and exposes
 * the plugin, the server output and the storage. The MySQL cases need a reachable database on
 * localhost.
 */
package com.lanrono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrono.storage.SnapshotData;
import com.lanrono.storage.StorageManager;
import com.lanrono.storage.VaultData;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs that differ on PDC and on MYSQL (offline access, history, persistence), and the storage contract. */
class BackendsTest {

    /**
     * Each test gets a fresh directory, and the test server's plugin folder lives inside it.
     */
    @TempDir
    File dir;

    @Test
    void pdcKeepsTheVaultOnThePlayerWithoutOfflineAccessOrHistory() throws Exception {
        // A legacy YAML vault file is placed before startup to check that PDC mode warns about it
        // and leaves it on disk.
        File legacy = new File(dir, "plugins/LanroNo/vaults/" + TestServer.id("Zed") + ".yml");
        legacy.getParentFile().mkdirs();
        legacy.createNewFile();
        try (TestServer s = new TestServer(dir, "storage.type", "PDC")) {
            assertTrue(s.server.output().contains("legacy YAML vault file(s) left in place"));
            assertTrue(legacy.isFile());

            s.run("join Admin", "op Admin", "join Alice");
            s.open("Alice");
            s.put("Alice", "DIAMOND", 27, 0);
            s.run("close Alice", "quit Alice", "wait 120", "join Alice");
            assertTrue(s.open("Alice").contains("slot 0: DIAMOND x1"));
            // PDC storage keeps no snapshots, so the list is empty.
            assertEquals(List.of(), s.snapshots("Alice"));
            s.run("close Alice", "quit Alice");
            // Once Alice is offline, both opening and rolling back her vault are refused.
            assertTrue(s.run("Admin: /ec open Alice").contains("Cannot access offline player data with PDC storage."));
            assertTrue(s.run("Admin: /ec rollback Alice").contains("Cannot access offline player data with PDC storage."));

            s.run("join Alice");
            s.open("Alice");
            s.put("Alice", "EMERALD", 27, 1);
            // restart makes the data stored on the player outlive a full plugin stop and start.
            s.restart(); // stop saves the open vault onto the player, and the server keeps his data
            s.run("join Alice");
            assertTrue(s.open("Alice").contains("slot 1: EMERALD x1"));

            s.run("close Alice", "wait 120"); // out of the cache: the next open reads the player's data
            PersistentDataContainer data = s.server.getPlayerExact("Alice").getPersistentDataContainer();
            NamespacedKey key = new NamespacedKey(s.plugin, "vault_inventory");
            // Writes an unreadable string under the vault key. The open must fail with a message
            // and leave the string unchanged instead of replacing it with an empty vault.
            data.set(key, PersistentDataType.STRING, "AAAAAAAA");
            assertTrue(s.run("Alice: /ec", "wait 5").contains("Failed to load vault data."));
            assertEquals("AAAAAAAA", data.get(key, PersistentDataType.STRING));
        }
    }

    @Test
    void mysqlKeepsVaultsAndPrunedSnapshotsAcrossRestartAndRollsBack() {
        // A cap of two snapshots per player makes the pruning visible after three snapshot
        // triggers.
        try (TestServer s = new TestServer(dir, TestServer.mysql("rollback.max-snapshots-per-player", 2))) {
            assertTrue(s.server.output().contains("MySQL storage initialised"), s.server.output());
            s.run("join Bob");
            s.open("Bob");
            s.run("close Bob");
            s.open("Bob");
            s.put("Bob", "DIAMOND", 27, 0);
            s.run("close Bob", "quit Bob");
            awaitItemCounts(s, "Bob", List.of(1, 1)); // the empty close snapshot was pruned

            s.restart();
            s.run("join Admin", "op Admin");
            s.run("Admin: /ec Bob");
            // Waits until the admin's view is titled for Bob's vault, since loading an offline
            // vault is asynchronous.
            assertTrue(s.until("show Admin", "\"Bob's Vault\"").contains("slot 0: DIAMOND x1"));
            // The admin picks up the diamond from slot 0 and puts it in raw slot 27, the first
            // slot of the admin's own inventory below the 27-slot vault, which leaves Bob's vault
            // empty.
            s.run("click Admin 0", "click Admin 27", "close Admin");
            // Newest first: the empty admin-close snapshot, then one older snapshot with the
            // diamond.
            awaitItemCounts(s, "Bob", List.of(0, 1));

            s.run("Admin: /ec rollback Bob");
            s.until("show Admin", "Items: 1 / 27");
            s.run("click Admin 1");
            s.until("wait 1", "Rollback applied!");
            // Applying the rollback first takes a MANUAL snapshot, which is now the newest.
            assertEquals("MANUAL", s.snapshots("Bob").get(0));
            s.run("join Bob");
            assertTrue(s.open("Bob").contains("slot 0: DIAMOND x1"));
        }
    }

    private static void awaitItemCounts(TestServer s, String player, List<Integer> counts) {
        // Snapshots are written asynchronously, so this polls for up to 1000 one-tick waits before
        // the final assertion.
        for (int i = 0; i < 1000 && !itemCounts(s, player).equals(counts); i++) s.run("wait 1");
        assertEquals(counts, itemCounts(s, player));
    }

    private static List<Integer> itemCounts(TestServer s, String player) {
        // Up to 100 snapshots, newest first, each reduced to its count of filled slots.
        return s.storage().getSnapshots(TestServer.id(player), 100).join().stream().map(SnapshotData::getItemCount).toList();
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "MYSQL"})
    void storageContract(String type) throws Exception {
        // With no extra settings the server starts on SQLite; TestServer.mysql() switches to
        // MySQL.
        try (TestServer s = new TestServer(dir, type.equals("MYSQL") ? TestServer.mysql() : new Object[0])) {
            StorageManager st = s.storage();
            assertEquals(type, st.getType().name());
            // An unknown identifier is neither found nor loaded, and the load gives null, not an
            // empty vault.
            assertFalse(st.vaultExists("x").join());
            assertNull(st.loadVault("x").join());

            // Three items saved into nine slots; on load, deserializeSafe pads the array to 9 with
            // nulls.
            st.saveVault("x", new ItemStack[] {new ItemStack(Material.DIAMOND, 2), null, new ItemStack(Material.STONE, 64)}, 9).join();
            VaultData vault = st.loadVault("x").join();
            assertEquals(9, vault.getTotalSlots());
            assertEquals(new ItemStack(Material.DIAMOND, 2), vault.getItem(0));
            assertNull(vault.getItem(1));
            assertEquals(64, vault.getItem(2).getAmount());
            // Saving again with 18 slots replaces the row, so the size and the contents both
            // change.
            st.saveVault("x", new ItemStack[18], 18).join();
            assertEquals(18, st.loadVault("x").join().getTotalSlots());
            assertTrue(st.loadVault("x").join().isEmpty());
            // Opens the database directly to corrupt the stored items behind the storage manager.
            try (Connection db = DriverManager.getConnection(type.equals("MYSQL") ? "jdbc:mysql://localhost/lanrono"
                    : "jdbc:sqlite:" + new File(dir, "plugins/LanroNo/vaults.db"), "lanrono", "lanrono")) {
                db.createStatement().executeUpdate("UPDATE " + (type.equals("MYSQL") ? s.plugin.getConfigManager().getMySQLTablePrefix() : "")
                        + "vaults SET inventory_data = 'AAAAAAAA'");
            }
            assertThrows(CompletionException.class, () -> st.loadVault("x").join()); // not an empty vault to save over it
            assertTrue(st.vaultExists("x").join());
            st.deleteVault("x").join();
            assertFalse(st.vaultExists("x").join());

            // The 3 ms sleep gives each snapshot a distinct time, so the newest-first order T3 to
            // T0 can be checked.
            for (int i = 0; i < 4; i++) {
                st.saveSnapshot("x", new ItemStack[] {new ItemStack(Material.DIAMOND, i + 1)}, 9, "T" + i).join();
                Thread.sleep(3);
            }
            // Another identifier's snapshot checks that the lookups and prune stay within one
            // identifier.
            st.saveSnapshot("y", new ItemStack[9], 9, "MANUAL").join();
            List<SnapshotData> snaps = st.getSnapshots("x", 10).join();
            assertEquals(List.of("T3", "T2", "T1", "T0"), snaps.stream().map(SnapshotData::getTriggerType).toList());
            assertEquals(2, st.getSnapshots("x", 2).join().size());
            // Index 1 of the newest-first list is T2, saved with i = 2, so it holds 2 + 1 = 3
            // diamonds.
            SnapshotData one = st.getSnapshot(snaps.get(1).getSnapshotId()).join();
            assertEquals("T2", one.getTriggerType());
            assertEquals(3, one.getItems()[0].getAmount());
            // There is no snapshot with id -1, so the result is null.
            assertNull(st.getSnapshot(-1).join());

            // Keeps the two newest x snapshots, T3 and T2; the one y snapshot stays.
            st.pruneSnapshots("x", 2).join();
            assertEquals(List.of("T3", "T2"), st.getSnapshots("x", 10).join().stream().map(SnapshotData::getTriggerType).toList());
            assertEquals(1, st.getSnapshots("y", 10).join().size());
        }
    }
}
