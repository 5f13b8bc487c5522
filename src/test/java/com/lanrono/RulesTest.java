/*
 * Checks the rules under the end-to-end jobs: VaultSession page math, VaultGUI slot mapping, vault
 * size from permissions and the max, config fallbacks, colour-text parsing and ItemSerializer
 * round trips. Paging and serializer tests build objects directly. Size and config tests need a
 * running TestServer, because the values come from the loaded plugin and its config.yml.
 */
package com.lanrono;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrono.config.ConfigManager;
import com.lanrono.storage.StorageType;
import com.lanrono.util.ItemSerializer;
import com.lanrono.vault.VaultGUI;
import com.lanrono.vault.VaultSession;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: paging, vault size, config fallbacks, item serialization. */
class RulesTest {

    /**
     * A fresh server root per test; only the tests that start a TestServer use it.
     */
    @TempDir
    File dir;

    @Test
    void vaultSessionPages() {
        // Pairs of slot count and expected pages at 45 slots per page: 46 needs 2, and 270 needs
        // 270 / 45 = 6.
        int[][] pages = {{9, 1}, {45, 1}, {46, 2}, {54, 2}, {81, 2}, {270, 6}};
        for (int[] p : pages) assertEquals(p[1], VaultSession.calculateTotalPages(p[0]), "slots " + p[0]);

        // Vaults up to 45 slots get an inventory of their exact size; 81 needs the 54-slot paged
        // view.
        assertEquals(27, session(27).getInventorySize());
        assertEquals(45, session(45).getInventorySize());
        VaultSession s = session(81);
        assertEquals(54, s.getInventorySize());
        // On the first page prevPage returns false and stays put; the range is slots 0 to 45, end
        // exclusive.
        assertFalse(s.prevPage());
        assertEquals(0, s.getPageStartIndex());
        assertEquals(45, s.getPageEndIndex());
        assertTrue(s.nextPage());
        assertEquals(45, s.getPageStartIndex());
        assertEquals(81, s.getPageEndIndex());
        // Page 2 covers slots 45 to 80, so 81 - 45 = 36 slots.
        assertEquals(36, s.getSlotsOnCurrentPage());
        assertFalse(s.nextPage());
        assertEquals(1, s.getCurrentPage());

        // A null plugin is enough here, since these two checks work from the session alone.
        VaultGUI gui = new VaultGUI(null);
        // On page 2, view slot 0 maps to 45 + 0 = 45 and view slot 36 to 81; slot 45 is in the
        // bottom row and gives -1.
        assertEquals(45, gui.toGlobalIndex(0, s));
        assertEquals(81, gui.toGlobalIndex(36, s)); // past the vault: the listener refuses it
        assertEquals(-1, gui.toGlobalIndex(45, s));
        assertFalse(gui.isNavSlot(44, s));
        assertTrue(s.prevPage());
        assertFalse(s.prevPage());
        assertEquals(0, s.getCurrentPage());
    }

    @Test
    void vaultSizeByPermission() {
        // Named size permissions map vip to 72 and mvp to 54 over a default of 18.
        try (TestServer s = new TestServer(dir, "sizes.default", 18,
                "sizes.permissions", Map.of("vip", 72, "mvp", 54))) {
            s.run("join Alice", "perm Alice ecvault.admin.bypass", "join Bob", "perm Bob ecvault.size.mvp",
                    "join Carol", "perm Carol ecvault.size.vip", "perm Carol ecvault.size.mvp",
                    "join Dave", "perm Dave ecvault.size.63", "join Eve");
            // Bypass gives the max of 81, Carol's two permissions give the larger 72, a numeric
            // permission gives 63, and no permission gives the default.
            assertEquals(81, size(s, "Alice"));
            assertEquals(54, size(s, "Bob"));
            assertEquals(72, size(s, "Carol"));
            assertEquals(63, size(s, "Dave"));
            assertEquals(18, size(s, "Eve"));
            assertTrue(s.run("Bob: /ec help").contains("Your vault: 54 slots"));

            // After the max drops to 45 and a reload, every larger size is cut to 45.
            s.configure("sizes.max", 45);
            s.run("/ec reload");
            assertEquals(45, size(s, "Alice"));
            assertEquals(45, size(s, "Carol"));
            assertEquals(45, size(s, "Dave"));
        }
    }

    @Test
    void configFallbacks() {
        // Each value here is invalid, and each getter returns the fallback asserted below.
        try (TestServer s = new TestServer(dir, "sizes.default", 10, "sizes.max", 100,
                "sizes.permissions", Map.of("vip", 54, "bad", 50), "storage.type", "BOGUS",
                "gui.sounds.page-turn.sound", "NOT_A_SOUND")) {
            ConfigManager c = s.plugin.getConfigManager();
            assertEquals(27, c.getDefaultSize());
            assertEquals(81, c.getMaxSize());
            // Only the valid entry survives, under its full permission name; the entry for 50 is
            // dropped.
            assertEquals(Map.of("ecvault.size.vip", 54), c.getPermissionSizes());
            assertEquals(StorageType.SQLITE, c.getStorageType());
            assertTrue(new File(dir, "plugins/LanroNo/vaults.db").isFile());
            assertEquals(Sound.ITEM_BOOK_PAGE_TURN, c.getSound("page-turn"));

            Component red = Component.text("Red", NamedTextColor.RED);
            // Ampersand codes and MiniMessage tags must yield the same component; with an
            // ampersand code present, <player> stays literal text.
            assertEquals(red, c.parseColoredText("&cRed").compact());
            assertEquals(red, c.parseColoredText("<red>Red</red>").compact());
            assertEquals(Component.text("Red <player>", NamedTextColor.RED), c.parseColoredText("&cRed <player>").compact());
            assertEquals(Component.empty(), c.parseColoredText(""));

            // An empty permission map falls back to ecvault.size.9 through ecvault.size.81 in
            // steps of 9.
            s.configure("sizes.permissions", Map.of());
            s.run("/ec reload");
            Map<String, Integer> defaults = new HashMap<>();
            for (int n = 9; n <= 81; n += 9) defaults.put("ecvault.size." + n, n);
            assertEquals(defaults, s.plugin.getConfigManager().getPermissionSizes());
        }
    }

    @Test
    void itemSerializerRoundTrip() throws Exception {
        ItemStack named = new ItemStack(Material.DIAMOND, 3);
        ItemMeta meta = named.getItemMeta();
        meta.displayName(Component.text("Gem", NamedTextColor.AQUA));
        meta.lore(List.of(Component.text("shiny"), Component.text("rare", NamedTextColor.GOLD)));
        named.setItemMeta(meta);
        // The nulls at both ends must come back as nulls in their own positions, and the name and
        // lore must survive.
        ItemStack[] items = {null, new ItemStack(Material.STONE, 64), named, null};

        ItemStack[] back = ItemSerializer.deserialize(ItemSerializer.serialize(items));
        assertArrayEquals(items, back);
        assertEquals(Component.text("Gem", NamedTextColor.AQUA), back[2].getItemMeta().displayName());

        // Malformed input throws IOException, while null and the empty string yield an empty
        // array.
        assertThrows(IOException.class, () -> ItemSerializer.deserialize("not base64 !!"));
        assertThrows(IOException.class, () -> ItemSerializer.deserialize("AAAAAAAA"));
        assertEquals(0, ItemSerializer.deserialize(null).length);
        assertEquals(0, ItemSerializer.deserialize("").length);
    }

    private static VaultSession session(int slots) {
        // A session for a random owner with the given slot count.
        return new VaultSession(UUID.randomUUID(), "owner", "Owner", slots, true);
    }

    private static int size(TestServer s, String player) {
        // Asks the vault manager directly, using the live player and his current permissions.
        return s.plugin.getVaultManager().calculateVaultSize(s.server.getPlayerExact(player));
    }
}
