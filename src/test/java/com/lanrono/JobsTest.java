/*
 * Drives the plugin end to end by typing console lines into a test server rooted in a per-test
 * temporary folder, and checks the printed output, the files and the stored data. Each test opens
 * a TestServer in try-with-resources, so the server shuts down even when an assertion fails.
 * TestServer.run returns only what its own lines printed. TestServer.until reruns a line every
 * tick until some text appears, because storage answers a few ticks late. open and put wrap the
 * usual "/ec" and give-then-two-clicks steps. shutdown followed by start, or restart, reuses the
 * same folder, so config.yml and vaults.db carry over and anything seen afterwards must have come
 * from disk.
 */
package com.lanrono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrono.util.ItemSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

/** One test for each job of shared/JOBS.md, on SQLite, through the console of the stand-in server. */
class JobsTest {

    /**
     * JUnit gives each test a fresh folder; it becomes the server root, so plugins/LanroNo lives
     * under it and survives restarts within one test.
     */
    @TempDir
    File dir;

    @Test
    void job01StartAndStop() {
        // Startup must log both the enable line and the snapshot task, and must create config.yml
        // and the SQLite file before any player acts.
        try (TestServer s = new TestServer(dir)) {
            String out = s.server.output();
            assertTrue(out.contains("LanroNo enabled successfully!"), out);
            assertTrue(out.contains("Scheduled snapshot task started"), out);
            assertTrue(new File(dir, "plugins/LanroNo/config.yml").isFile());
            assertTrue(new File(dir, "plugins/LanroNo/vaults.db").isFile());
            s.run("join Alice");
            // All three labels must reach the same command and print its help.
            for (String label : List.of("ec", "enderchest", "ecv"))
                assertTrue(s.run("Alice: /" + label + " help").contains("LanroNo Help"), label);

            // The diamond is placed while the view is still open, so only shutdown can save it;
            // the logged count of 1 confirms that exactly that item was written.
            s.open("Alice");
            s.put("Alice", "DIAMOND", 27, 4);
            s.server.shutdown();
            out = s.server.output();
            assertTrue(out.contains("Saved vault for Alice (1 items)"), out);
            assertTrue(out.contains("Storage connection closed."), out);

            // start() builds a new server over the same folder, so the diamond in slot 4 can only
            // have come back from the database.
            s.start();
            s.run("join Alice");
            assertTrue(s.open("Alice").contains("slot 4: DIAMOND x1"));
        }
    }

    @Test
    void job02OwnVaultKeepsItems() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice");
            // With no size permission the vault opens at the default of 27 slots.
            assertTrue(s.open("Alice").contains("\"Ender Vault\" size 27"));
            s.put("Alice", "DIAMOND", 27, 3);
            // The item must survive three round trips in turn: close and reopen, quit and join,
            // then a full restart.
            s.run("close Alice");
            assertTrue(s.open("Alice").contains("slot 3: DIAMOND x1"));
            s.run("close Alice", "quit Alice", "join Alice");
            assertTrue(s.open("Alice").contains("slot 3: DIAMOND x1"));
            s.run("close Alice");
            s.restart();
            s.run("join Alice");
            assertTrue(s.open("Alice").contains("slot 3: DIAMOND x1"));
        }
    }

    @Test
    void job03SizeByPermissionNeverShrinks() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice");
            assertTrue(s.open("Alice").contains("size 27"));
            // The permission raises the vault to 36. After it is removed the vault still opens at
            // 36.
            s.run("close Alice", "perm Alice ecvault.size.36");
            assertTrue(s.open("Alice").contains("size 36"));
            s.run("close Alice", "unperm Alice ecvault.size.36");
            assertTrue(s.open("Alice").contains("size 36"));
            s.run("close Alice", "op Alice");
            // An operator gets the maximum: 81 slots is 9 rows of 9, and at 45 slots per page that
            // is 2 pages.
            assertTrue(s.run("Alice: /ec help").contains("Your vault: 81 slots (9 rows, 2 pages)"));
        }
    }

    @Test
    void job04PagesKeepEveryPage() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "perm Alice ecvault.size.81");
            String page1 = s.open("Alice");
            // 81 slots do not fit one view, so a 54-slot view is used: rows above hold vault
            // slots, and the bottom row holds the page paper at 49 and the next arrow at 53.
            assertTrue(page1.contains("size 54"), page1);
            assertTrue(page1.contains("slot 49: PAPER x1 \"Page 1 of 2\""), page1);
            assertTrue(page1.contains("slot 53: ARROW x1 \"Next Page →\""), page1);
            // put clicks index topSize, which is the player's own slot 0 in the combined view,
            // then the target slot; in a 54-slot view that index is 54.
            s.put("Alice", "DIAMOND", 54, 0);
            s.run("click Alice 53");
            assertTrue(s.run("show Alice").contains("\"Page 2 of 2\""));
            s.put("Alice", "EMERALD", 54, 0);
            // On page 2, slot 45 goes back; page 1 must still show the diamond, so turning pages
            // must not lose the page being left.
            s.run("click Alice 45");
            String back = s.run("show Alice");
            assertTrue(back.contains("slot 0: DIAMOND x1") && back.contains("Page 1 of 2"), back);
            // Clicking the page indicator must leave the cursor empty, so the paper cannot be
            // taken.
            s.run("click Alice 49");
            assertTrue(s.run("show Alice").contains("cursor: empty"));
            s.run("close Alice");
            // The emerald was on page 2 before closing, so after reopening the next-page click
            // must show it in slot 0 of that page.
            s.open("Alice");
            s.run("click Alice 53");
            assertTrue(s.run("show Alice").contains("slot 0: EMERALD x1"));
        }
    }

    @Test
    void job05EnderChestOpensVaultUnlessTurnedOff() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice");
            // The vault opens a few ticks after the click, so until polls for its title instead of
            // checking once.
            assertFalse(s.run("rightclick Alice block ENDER_CHEST").contains("vanilla"));
            s.until("show Alice", "\"Ender Vault\"");
            // Holding an ender chest and right-clicking air must also open the vault, without the
            // vanilla action.
            s.run("close Alice", "give Alice ENDER_CHEST");
            assertFalse(s.run("rightclick Alice air").contains("vanilla"));
            s.until("show Alice", "\"Ender Vault\"");
            s.run("close Alice");

            s.server.shutdown();
            // The config is changed while no server runs, so the new server reads both switches as
            // off; both clicks must then reach vanilla handling, and after 5 ticks no vault may be
            // open.
            s.configure("behavior.override-vanilla-enderchest", false, "behavior.open-from-hand", false);
            s.start();
            s.run("join Alice");
            assertTrue(s.run("rightclick Alice block ENDER_CHEST").contains("(vanilla ender chest opens)"));
            assertTrue(s.run("rightclick Alice air").contains("(vanilla action)"));
            assertTrue(s.run("wait 5", "show Alice").contains("no open inventory"));
        }
    }

    @Test
    void job06AnotherPlayersVault() {
        try (TestServer s = new TestServer(dir)) {
            // Admin is made an operator; Bob and Carol get no permissions, so Carol is the refused
            // case below.
            s.run("join Admin", "op Admin", "join Bob", "join Carol");
            s.run("Admin: /ec open Bob");
            s.until("show Admin", "\"Bob's Vault\" size 27");
            s.put("Admin", "DIAMOND", 27, 2);
            s.run("close Admin");
            assertTrue(s.open("Bob").contains("slot 2: DIAMOND x1"));
            s.run("Admin: /ec open Bob"); // both in Bob's vault: one view, kept whoever closes first
            // Bob and Admin now both edit Bob's vault; each adds a different item to a different
            // slot.
            s.put("Bob", "EMERALD", 27, 5);
            s.put("Admin", "GOLD_INGOT", 27, 6);
            // Bob adds a third item 120 ticks after Admin closed; after Bob closes, all three
            // items must be stored.
            s.run("close Admin", "wait 120");
            s.put("Bob", "IRON_INGOT", 27, 7);
            s.run("close Bob");
            String both = s.open("Bob");
            assertTrue(both.contains("slot 5: EMERALD") && both.contains("slot 6: GOLD_INGOT") && both.contains("slot 7: IRON_INGOT"), both);
            s.run("close Bob", "quit Bob");
            s.restart(); // Bob, offline, was last seen before it
            s.run("join Admin", "op Admin", "join Carol");
            // Without the word open, a player name after /ec also opens that player's vault,
            // loaded for an offline owner.
            s.run("Admin: /ec Bob");
            assertTrue(s.until("show Admin", "\"Bob's Vault\"").contains("slot 2: DIAMOND x1"));
            s.run("close Admin");

            // The error paths: no permission, a missing name and an unknown name each print their
            // own message.
            assertTrue(s.run("Carol: /ec open Bob").contains("You don't have permission"));
            assertTrue(s.run("Admin: /ec open").contains("Usage: /ec open <player>"));
            assertTrue(s.run("Admin: /ec open Nobody").contains("Player Nobody not found."));
        }
    }

    @Test
    void job07AdminPanel() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Admin", "op Admin", "join Bob");
            // Admin, Bob and 45 more make 47 players, more than one page of heads, so the panel
            // shows "Page 1 / 2".
            for (int i = 0; i < 45; i++) s.run("join P" + i);
            s.run("Admin: /ec admin");
            String panel = s.run("show Admin");
            assertTrue(panel.contains("\"⚙ Admin Panel\" size 54"), panel);
            // Heads follow join order: Admin in slot 0, Bob in slot 1.
            assertTrue(panel.contains("slot 0: PLAYER_HEAD x1 \"Admin\"") && panel.contains("slot 1: PLAYER_HEAD x1 \"Bob\""));
            assertTrue(panel.contains("\"Page 1 / 2\""));
            s.run("click Admin 53");
            assertTrue(s.run("show Admin").contains("\"Page 2 / 2\""));
            // Slot 45 goes back from page 2; the later click on 47 must leave page 1 shown.
            s.run("click Admin 45", "click Admin 47");
            assertTrue(s.run("show Admin").contains("\"Page 1 / 2\""));

            // A left click on a head opens that player's vault; the right click further down opens
            // the options menu instead.
            s.run("click Admin 1");
            s.until("show Admin", "\"Bob's Vault\"");
            s.put("Admin", "DIAMOND", 27, 0);
            s.run("close Admin", "Admin: /ec admin", "click Admin 1 right");
            assertTrue(s.run("show Admin").contains("\"Options: Bob\""));
            // The option slots used here: 15 reports cached items, 11 opens the vault, 13 clears
            // it, 17 opens rollback, and 31 returns to the panel.
            assertTrue(s.run("click Admin 15").contains("Cached items: 1 / 27"));
            s.run("click Admin 11");
            assertTrue(s.until("show Admin", "\"Bob's Vault\"").contains("slot 0: DIAMOND x1"));
            s.run("close Admin", "Admin: /ec admin", "click Admin 1 right");
            assertTrue(s.run("click Admin 13").contains("Cleared Bob's vault."));
            // After clearing, Bob's view must hold no diamond anywhere.
            assertTrue(s.open("Bob").contains("cursor: empty") && !s.run("show Bob").contains("DIAMOND"));
            s.run("close Bob", "click Admin 17");
            s.until("show Admin", "\"⏪ Rollback: Bob\"");
            // Slot 48 in the rollback view returns to the panel; slot 51 of the panel closes it.
            s.run("click Admin 48");
            s.until("show Admin", "Admin Panel");
            s.run("click Admin 1 right", "click Admin 31");
            assertTrue(s.run("show Admin").contains("Admin Panel"));
            s.run("click Admin 51");
            assertTrue(s.run("show Admin").contains("no open inventory"));
        }
    }

    @Test
    void job08Snapshots() {
        // Keeps at most 3 snapshots per player and schedules one every minute.
        try (TestServer s = new TestServer(dir, "rollback.max-snapshots-per-player", 3, "rollback.interval-minutes", 1)) {
            s.run("join Alice");
            s.open("Alice");
            s.put("Alice", "DIAMOND", 27, 0);
            s.run("close Alice");
            // Snapshot lists are newest first: the close and the quit each add LOGOUT, and the
            // join adds LOGIN.
            s.awaitSnapshots("Alice", List.of("LOGOUT"));
            s.run("quit Alice");
            s.awaitSnapshots("Alice", List.of("LOGOUT", "LOGOUT"));
            s.run("join Alice");
            s.awaitSnapshots("Alice", List.of("LOGIN", "LOGOUT", "LOGOUT"));
            s.open("Alice");
            // 1200 ticks is one minute at 20 ticks a second, so one SCHEDULED snapshot is added;
            // with the cap of 3 the oldest LOGOUT is dropped.
            s.run("wait 1200");
            s.awaitSnapshots("Alice", List.of("SCHEDULED", "LOGIN", "LOGOUT"));
        }
    }

    @Test
    void job09Rollback() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Admin", "op Admin", "join Bob", "join Carol");
            s.open("Bob");
            s.put("Bob", "DIAMOND", 27, 0);
            s.run("close Bob");
            s.awaitSnapshots("Bob", List.of("LOGOUT"));
            s.open("Bob");
            // The diamond moves from vault slot 0 to index 27, Bob's own slot 0, so the second
            // snapshot holds an empty vault.
            s.run("click Bob 0", "click Bob 27", "close Bob");
            s.awaitSnapshots("Bob", List.of("LOGOUT", "LOGOUT"));
            // Bob keeps his vault open, so the rollback has to close his view and tell him.
            s.open("Bob");

            s.run("Admin: /ec rollback Bob");
            String gui = s.until("show Admin", "\"⏪ Rollback: Bob\"");
            // Newest first: #1 is the empty vault and #2 still holds the diamond; clicking slot 1
            // restores #2.
            assertTrue(gui.contains("slot 0: RED_STAINED_GLASS_PANE x1 \"#1") && gui.contains("Items: 0 / 27"), gui);
            assertTrue(gui.contains("slot 1: RED_STAINED_GLASS_PANE x1 \"#2") && gui.contains("Items: 1 / 27"), gui);
            s.run("click Admin 1");
            s.until("wait 1", "Your Ender Vault has been rolled back by an admin.");
            assertTrue(s.run("show Bob").contains("no open inventory"));
            // The rollback leaves a MANUAL snapshot as the newest entry.
            assertEquals("MANUAL", s.snapshots("Bob").get(0));
            assertTrue(s.open("Bob").contains("slot 0: DIAMOND x1"));
            s.run("close Bob");
            // Checking after restart proves the restored content was written to storage, not only
            // to memory.
            s.restart();
            s.run("join Bob");
            assertTrue(s.open("Bob").contains("slot 0: DIAMOND x1"));

            s.run("join Admin", "op Admin", "join Carol");
            assertTrue(s.run("Carol: /ec rollback Bob").contains("You don't have permission"));
            assertTrue(s.run("Admin: /ec rollback").contains("Usage: /ec rollback <player>"));
            assertTrue(s.run("Admin: /ec rollback Nobody").contains("Player Nobody not found."));
        }
    }

    @Test
    void job10Reload() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice");
            assertTrue(s.run("Alice: /ec reload").contains("You don't have permission"));
            // The config is edited on disk while the server runs; reload must pick up both the new
            // default size and interval 0, which turns scheduled snapshots off.
            s.configure("sizes.default", 36, "rollback.interval-minutes", 0);
            String out = s.run("/ec reload");
            assertTrue(out.contains("LanroNo reloaded successfully.") && out.contains("Scheduled snapshots disabled"), out);
            assertTrue(s.open("Alice").contains("size 36"));
        }
    }

    @Test
    void job11Info() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice");
            // /ec info is shown to the console; a plain player is refused.
            String out = s.run("/ec info");
            assertTrue(out.contains("Storage       SQLITE") && out.contains("Default size  27 slots"), out);
            assertTrue(s.run("Alice: /ec info").contains("You don't have permission"));
        }
    }

    @Test
    void job12Help() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Admin", "op Admin");
            String player = s.run("Alice: /ec help");
            assertTrue(player.contains("/ec – Open your Ender Vault"), player);
            // A plain player gets the player lines and his own vault size, without the admin
            // section.
            assertFalse(player.contains("Admin Commands"));
            assertTrue(player.contains("Your vault: 27 slots (3 rows, 1 page)"));
            String admin = s.run("Admin: /ec help");
            assertTrue(admin.contains("/ec rollback <player>") && admin.contains("/ec reload"), admin);
        }
    }

    @Test
    void job13TabCompletion() {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice", "join Admin", "op Admin");
            // A plain player's only completion is help. Admin gets every subcommand plus a player
            // name, and the console only reload and info.
            assertTrue(s.run("tab Alice /ec ").contains("[tab] help\n"));
            assertTrue(s.run("tab Admin /ec ").contains("[tab] help, open, admin, rollback, reload, info, Alice"));
            // After a subcommand, completion filters online names by the typed prefix.
            assertTrue(s.run("tab Admin /ec rollback A").contains("[tab] Alice"));
            assertTrue(s.run("tab console /ec ").contains("[tab] reload, info"));
        }
    }

    @Test
    void job14Console() {
        try (TestServer s = new TestServer(dir)) {
            // A vault needs a player, and the console may only use reload and info.
            assertTrue(s.run("/ec").contains("[console] Only players can open vaults."));
            assertTrue(s.run("/ec open Bob").contains("[console] Console usage: /ec reload | /ec info"));
        }
    }

    @Test
    void job15LegacyYamlImport() throws Exception {
        // Carol gets an emerald in the database first, so her legacy file must be skipped.
        try (TestServer s = new TestServer(dir)) {
            s.run("join Carol");
            s.open("Carol");
            s.put("Carol", "EMERALD", 27, 0);
            s.run("close Carol");
            s.server.shutdown();

            // One legacy file per player, named by the player's UUID, each holding the items in
            // another form: YAML binary, a base64 string, unreadable bytes, or a stream of item
            // objects.
            File vaults = new File(dir, "plugins/LanroNo/vaults");
            vaults.mkdirs();
            String base64 = ItemSerializer.serialize(new ItemStack[] {new ItemStack(Material.DIAMOND, 3), null});
            legacy(vaults, "Alice", Base64Coder.decodeLines(base64)); // binary
            legacy(vaults, "Bob", base64);
            legacy(vaults, "Carol", base64);                          // already stored
            legacy(vaults, "Dave", new byte[] {1, 2, 3});             // unreadable
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
                // Erin's form: an item count, then that many ItemStack objects.
                out.writeInt(1);
                out.writeObject(new ItemStack(Material.GOLD_INGOT, 7));
            }
            legacy(vaults, "Erin", bytes.toByteArray());              // items written as item objects
            s.start();
            String out = s.server.output();
            assertTrue(out.contains("Could not deserialize item bytes for " + TestServer.id("Dave") + ".yml"), out);
            // Dave's bytes log a deserialize error, yet the totals count him among the 4 imported;
            // Carol is the 1 skipped.
            assertTrue(out.contains("imported: 4, skipped (already in DB): 1, failed: 0"), out);
            // A handled file is renamed with the .migrated suffix, and the .yml name no longer
            // exists.
            assertTrue(new File(vaults, TestServer.id("Alice") + ".yml.migrated").isFile());
            assertFalse(new File(vaults, TestServer.id("Alice") + ".yml").exists());

            s.run("join Alice", "join Bob", "join Carol", "join Erin");
            assertTrue(s.open("Alice").contains("slot 0: DIAMOND x3"));
            assertTrue(s.open("Bob").contains("slot 0: DIAMOND x3"));
            // Carol keeps the emerald from the database, not the diamond from her file.
            assertTrue(s.open("Carol").contains("slot 0: EMERALD x1"));
            assertTrue(s.open("Erin").contains("slot 0: GOLD_INGOT x7"));
        }
    }

    /**
     * Writes the map shape the legacy loader reads; SnakeYAML writes a byte[] as a !!binary scalar
     * and a String as plain text, which gives the different item forms.
     */
    private static void legacy(File vaults, String player, Object items) throws Exception {
        try (FileWriter out = new FileWriter(new File(vaults, TestServer.id(player) + ".yml"))) {
            new Yaml().dump(Map.of("player-name", player, "slot-count", 27, "items", items), out);
        }
    }

    @Test
    void job16SaveOnChangeAndCloseOnDamage() {
        // Saves 5 ticks after a change and closes the view when the player takes damage.
        try (TestServer s = new TestServer(dir, "behavior.save-on-change", true, "behavior.auto-save-delay", 5,
                "behavior.close-on-damage", true)) {
            s.run("join Alice");
            s.open("Alice");
            s.put("Alice", "DIAMOND", 27, 1);
            // loadVault yields null until the first save, so this polls once per tick for up to
            // 500 ticks, blocking on each future with join.
            for (int i = 0; i < 500 && s.storage().loadVault(TestServer.id("Alice")).join() == null; i++)
                s.run("wait 1");
            assertEquals("DIAMOND", s.storage().loadVault(TestServer.id("Alice")).join().getItem(1).getType().name());
            // A save on change must not close the open view.
            assertTrue(s.run("show Alice").contains("\"Ender Vault\""));

            s.put("Alice", "EMERALD", 27, 2);
            // Damage closes the view at once; after 20 ticks the emerald placed just before must
            // already be stored.
            s.run("damage Alice");
            assertTrue(s.run("show Alice").contains("no open inventory"));
            s.run("wait 20");
            assertEquals("EMERALD", s.storage().loadVault(TestServer.id("Alice")).join().getItem(2).getType().name());
        }
    }
}
