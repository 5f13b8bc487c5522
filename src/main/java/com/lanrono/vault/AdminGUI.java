package com.lanrono.vault;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.storage.VaultData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Paginated admin panel that lists the online players.
 * Left-clicking a player head opens that player's vault, right-clicking opens the player options.
 *
 * Layout (54 slots – 9 columns × 6 rows):
 *   Slots  0–44  : player heads (5 rows × 9 cols = 45 per page)
 *   Slot   45    : [PREV PAGE]  (if page > 0)
 *   Slot   47    : [REFRESH]
 *   Slot   49    : page-info paper
 *   Slot   51    : [CLOSE]
 *   Slot   53    : [NEXT PAGE]  (if page < total pages - 1)
 */
public class AdminGUI {

    // ── Layout constants ───────────────────────────────────────────────────────
    public static final int ITEMS_PER_PAGE  = 45;
    public static final int INV_SIZE        = 54;
    public static final int SLOT_PREV       = 45;
    public static final int SLOT_REFRESH    = 47;
    public static final int SLOT_PAGE_INFO  = 49;
    public static final int SLOT_CLOSE      = 51;
    public static final int SLOT_NEXT       = 53;

    public static final int OPT_OPEN_VAULT  = 11;
    public static final int OPT_CLEAR       = 13;
    public static final int OPT_INFO        = 15;
    public static final int OPT_ROLLBACK    = 17;
    public static final int OPT_BACK        = 31;

    // ── Dependencies ───────────────────────────────────────────────────────────
    private final LanroNo plugin;
    private final ConfigManager config;
    private final VaultManager vaultManager;

    // ── State: admin UUID → session ────────────────────────────────────────────
    private final Map<UUID, AdminGuiSession> adminSessions = new HashMap<>();

    // ── Construction ──────────────────────────────────────────────────────────

    public AdminGUI(LanroNo plugin, ConfigManager config, VaultManager vaultManager) {
        this.plugin       = plugin;
        this.config       = config;
        this.vaultManager = vaultManager;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Opens the admin panel for the given admin. */
    public void openAdminGUI(Player admin) {
        // Fetch live player list from the server
        List<OfflinePlayer> players = getPlayerList();
        // Math.max keeps at least one page, so page 0 stays valid and the later clamp to
        // totalPages - 1 never goes below 0. For example, 0 players gives 1 page, 45 gives 1 page
        // and 46 gives ceil(46 / 45) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil(players.size() / (double) ITEMS_PER_PAGE));

        AdminGuiSession session = new AdminGuiSession(admin.getUniqueId(), 0, totalPages);
        session.setPlayerSnapshot(players);
        // Replaces any earlier session for this admin, so reopening always starts again at page 0
        // with a fresh snapshot and no selected player.
        adminSessions.put(admin.getUniqueId(), session);

        admin.openInventory(buildPlayerListInventory(session));
    }

    /** Rebuilds and re-opens the admin panel.
     * Re-snapshots the current online player list so newly joined/left players are reflected. */
    public void refreshAdminGUI(Player admin) {
        AdminGuiSession session = adminSessions.get(admin.getUniqueId());
        if (session == null) {
            openAdminGUI(admin);
            return;
        }
        // Mark the session as turning while the inventory is being reopened
        session.setTurningPage(true);
        // Re-snapshot so refresh always shows the live online state
        List<OfflinePlayer> players = getPlayerList();
        int totalPages = Math.max(1, (int) Math.ceil(players.size() / (double) ITEMS_PER_PAGE));
        session.setPlayerSnapshot(players);
        session.setTotalPages(totalPages);
        // Clamp current page in case players left since last view
        if (session.getPage() >= totalPages) {
            session.setPage(totalPages - 1);
        }
        admin.openInventory(buildPlayerListInventory(session));
        // Clear the flag on the next tick
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> session.setTurningPage(false), 1L);
    }

    /** Advances to the next page. */
    public void nextPage(Player admin) {
        AdminGuiSession session = adminSessions.get(admin.getUniqueId());
        // Does nothing when the admin has no session or is already on the last page, so page never
        // exceeds totalPages - 1.
        if (session == null || session.getPage() >= session.getTotalPages() - 1) return;
        // Mark the session as turning while the inventory is being reopened
        session.setTurningPage(true);
        session.setPage(session.getPage() + 1);
        admin.openInventory(buildPlayerListInventory(session));
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> session.setTurningPage(false), 1L);
    }

    /** Goes back to the previous page. */
    public void prevPage(Player admin) {
        AdminGuiSession session = adminSessions.get(admin.getUniqueId());
        // Does nothing on page 0, so page never goes negative.
        if (session == null || session.getPage() <= 0) return;
        // Mark the session as turning while the inventory is being reopened
        session.setTurningPage(true);
        session.setPage(session.getPage() - 1);
        admin.openInventory(buildPlayerListInventory(session));
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> session.setTurningPage(false), 1L);
    }

    /**
     * Opens the per-player options sub-menu inside the admin panel.
     * Provides: Open Vault, Clear Vault, View Info, and Rollback History.
     */
    public void openPlayerOptions(Player admin, OfflinePlayer target) {
        String name = (target.getName() != null) ? target.getName() : "Unknown";
        // Store the selected player and mark that we are now inside the options view
        AdminGuiSession session = adminSessions.get(admin.getUniqueId());
        // Also reachable without an admin-panel session. In that case no selection or menu state
        // is stored and no flag-clearing task is scheduled.
        if (session != null) {
            // Mark the session as turning while the inventory is being replaced
            session.setTurningPage(true);
            session.setSelectedPlayer(target);
            session.setInOptionsMenu(true);
        }

        Component title = Component.text("Options: ").color(NamedTextColor.DARK_RED).decoration(TextDecoration.BOLD, true)
                .append(Component.text(name).color(NamedTextColor.WHITE).decoration(TextDecoration.BOLD, false));
        // Created with no holder, so nothing in the inventory itself ties it to this class. The
        // admin's state lives only in adminSessions.
        Inventory inv = Bukkit.createInventory(null, INV_SIZE, title);

        // Every slot starts as filler, and only the five option slots are overwritten below.
        for (int i = 0; i < INV_SIZE; i++) {
            inv.setItem(i, VaultGUI.buildStaticFiller());
        }

        // Open Vault
        inv.setItem(OPT_OPEN_VAULT, VaultGUI.buildStaticItem(
            Material.ENDER_CHEST,
            Component.text("Open Vault").color(NamedTextColor.AQUA)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            List.of(
                Component.text("View and edit " + name + "'s vault").color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.empty(),
                Component.text("LEFT CLICK to open").color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false)
            )
        ));

        // Clear Vault
        inv.setItem(OPT_CLEAR, VaultGUI.buildStaticItem(
            Material.TNT,
            Component.text("Clear Vault").color(NamedTextColor.RED)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            List.of(
                Component.text("Permanently clear all items").color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.text("from " + name + "'s vault.").color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.empty(),
                Component.text("LEFT CLICK to clear (no undo!)").color(NamedTextColor.RED).decoration(TextDecoration.ITALIC, false)
            )
        ));

        // View vault info / stats printed to chat
        inv.setItem(OPT_INFO, VaultGUI.buildStaticItem(
            Material.BOOK,
            Component.text("Vault Info").color(NamedTextColor.GREEN)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            List.of(
                Component.text("Print vault stats to chat").color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.empty(),
                Component.text("LEFT CLICK to view info").color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false)
            )
        ));

        // Rollback history
        inv.setItem(OPT_ROLLBACK, VaultGUI.buildStaticItem(
            Material.CLOCK,
            Component.text("Rollback History").color(NamedTextColor.GOLD)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            List.of(
                Component.text("View and restore vault snapshots").color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.text("for " + name).color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.empty(),
                Component.text("LEFT CLICK to open history").color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false)
            )
        ));

        // Back navigation
        inv.setItem(OPT_BACK, VaultGUI.buildStaticItem(
            Material.ARROW,
            Component.text("◄ Back to Player List").color(NamedTextColor.YELLOW)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            Collections.emptyList()
        ));

        admin.openInventory(inv);

        // Clear the flag on the next tick
        if (session != null) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> session.setTurningPage(false), 1L);
        }
    }

    /**
     * Prints detailed vault statistics for the given target player to the admin's chat.
     */
    public void sendVaultInfo(Player admin, OfflinePlayer target) {
        String name = (target.getName() != null) ? target.getName() : "Unknown";
        // This key must match how the vault manager stores cache entries. It is the UUID string
        // when UUIDs are enabled, otherwise the lowercased name. A player with no known name falls
        // back to "unknown".
        String identifier = config.useUUIDs() ? target.getUniqueId().toString() : name.toLowerCase();

        admin.sendMessage(Component.text("─────────────────────────────").color(NamedTextColor.DARK_PURPLE));
        admin.sendMessage(Component.text("Vault Info: ").color(NamedTextColor.LIGHT_PURPLE)
                .decoration(TextDecoration.BOLD, true)
                .append(Component.text(name).color(NamedTextColor.WHITE).decoration(TextDecoration.BOLD, false)));
        admin.sendMessage(Component.text("UUID: " + target.getUniqueId()).color(NamedTextColor.GRAY));
        admin.sendMessage(Component.text("Identifier: " + identifier).color(NamedTextColor.GRAY));

        // Size and open-state are shown only for online players, because calculateVaultSize and
        // hasActiveSession take a Player.
        Player online = Bukkit.getPlayer(target.getUniqueId());
        if (online != null) {
            int size  = vaultManager.calculateVaultSize(online);
            int pages = VaultSession.calculateTotalPages(size);
            boolean active = vaultManager.hasActiveSession(online);
            admin.sendMessage(Component.text("Vault size: " + size + " slots / " + pages + " page(s)").color(NamedTextColor.AQUA));
            admin.sendMessage(Component.text("Currently open: " + (active ? "Yes" : "No"))
                    .color(active ? NamedTextColor.YELLOW : NamedTextColor.GRAY));
        }

        VaultData cached = vaultManager.getCachedData(identifier);
        if (cached != null) {
            // Counts only non-null entries, so empty slots are excluded. For example, 3 items in a
            // 27-slot vault prints "3 / 27".
            int itemCount = 0;
            for (ItemStack item : cached.getItems()) {
                if (item != null) itemCount++;
            }
            admin.sendMessage(Component.text("Cached items: " + itemCount + " / " + cached.getTotalSlots())
                    .color(NamedTextColor.GREEN));
        } else {
            admin.sendMessage(Component.text("Vault not loaded in cache.").color(NamedTextColor.DARK_GRAY));
        }

        admin.sendMessage(Component.text("─────────────────────────────").color(NamedTextColor.DARK_PURPLE));
    }

    // ── Internal builders ─────────────────────────────────────────────────────

    /**
     * Builds the admin panel inventory for the current page of the given session.
     */
    private Inventory buildPlayerListInventory(AdminGuiSession session) {
        Component title = Component.text("⚙ Admin Panel")
                .color(NamedTextColor.DARK_RED)
                .decoration(TextDecoration.BOLD, true);
        Inventory inv = Bukkit.createInventory(null, INV_SIZE, title);

        // Fill every slot first (bottom row becomes nav bar later)
        for (int i = 0; i < INV_SIZE; i++) {
            inv.setItem(i, VaultGUI.buildStaticFiller());
        }

        // Place player heads for current page
        List<OfflinePlayer> players = session.getPlayerSnapshot();
        // Maps snapshot indexes to slots 0–44. For example, page 1 covers indexes 45–89, and index
        // 45 goes in slot 0.
        int startIdx = session.getPage() * ITEMS_PER_PAGE;
        // The upper bound is capped at the list size, so the last page can be partial. An empty
        // snapshot gives endIdx 0 and no heads.
        int endIdx   = Math.min(startIdx + ITEMS_PER_PAGE, players.size());

        for (int i = startIdx; i < endIdx; i++) {
            inv.setItem(i - startIdx, buildPlayerHead(players.get(i)));
        }

        // Navigation bar
        fillAdminNavBar(inv, session);
        return inv;
    }

    /** Fills the 6th (bottom) row of the admin panel. */
    private void fillAdminNavBar(Inventory inv, AdminGuiSession session) {
        // current is 1-based for display, while session pages are 0-based.
        int current = session.getPage() + 1;
        int total   = session.getTotalPages();

        // Previous page
        inv.setItem(SLOT_PREV, (session.getPage() > 0)
                ? VaultGUI.buildStaticItem(Material.ARROW,
                        Component.text("◄ Previous Page").color(NamedTextColor.YELLOW)
                            .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
                        List.of(Component.text("Go to page " + (current - 1)).color(NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false)))
                : VaultGUI.buildStaticFiller());

        // Refresh
        inv.setItem(SLOT_REFRESH, VaultGUI.buildStaticItem(
            Material.CLOCK,
            Component.text("⟳ Refresh").color(NamedTextColor.GREEN)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            List.of(Component.text("Refresh player list").color(NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false))
        ));

        // Page info
        List<Component> infoLore = new ArrayList<>();
        // Read live when the page is built. It can differ from the snapshot size if players joined
        // or left since the last refresh.
        infoLore.add(Component.text("Online players: " + Bukkit.getOnlinePlayers().size())
                .color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        infoLore.add(Component.text("Active sessions: " + vaultManager.getActiveSessionCount())
                .color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        inv.setItem(SLOT_PAGE_INFO, VaultGUI.buildStaticItem(Material.PAPER,
            Component.text("Page " + current + " / " + total).color(NamedTextColor.GOLD)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            infoLore));

        // Close
        inv.setItem(SLOT_CLOSE, VaultGUI.buildStaticItem(
            Material.BARRIER,
            Component.text("✖ Close").color(NamedTextColor.RED)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            List.of(Component.text("Close admin panel").color(NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false))
        ));

        // Next page
        inv.setItem(SLOT_NEXT, (session.getPage() < session.getTotalPages() - 1)
                ? VaultGUI.buildStaticItem(Material.ARROW,
                        Component.text("Next Page ►").color(NamedTextColor.YELLOW)
                            .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
                        List.of(Component.text("Go to page " + (current + 1)).color(NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false)))
                : VaultGUI.buildStaticFiller());

        // Fill remaining nav slots with filler
        for (int s = SLOT_PREV; s < INV_SIZE; s++) {
            if (inv.getItem(s) == null) {
                inv.setItem(s, VaultGUI.buildStaticFiller());
            }
        }
    }

    /**
     * Builds a player head {@link ItemStack} for the given offline player.
     */
    private ItemStack buildPlayerHead(OfflinePlayer target) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta  = (SkullMeta) skull.getItemMeta();
        // If there is no meta, the head is returned bare, without name or lore.
        if (meta == null) return skull;

        meta.setOwningPlayer(target);

        String name    = (target.getName() != null) ? target.getName() : "Unknown";
        boolean online = target.isOnline();
        NamedTextColor nameColor = online ? NamedTextColor.GREEN : NamedTextColor.GRAY;

        meta.displayName(
            Component.text(name).color(nameColor)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false)
        );

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Status: " + (online ? "✔ Online" : "✘ Offline"))
                .color(online ? NamedTextColor.GREEN : NamedTextColor.RED)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());

        // Vault info for online players
        Player onlinePlayer = Bukkit.getPlayer(target.getUniqueId());
        if (onlinePlayer != null) {
            int size = vaultManager.calculateVaultSize(onlinePlayer);
            // Integer division by 9 columns. For example, 27 slots shows 3 rows, and a size that
            // is not a multiple of 9 rounds down.
            lore.add(Component.text("Vault size: " + size + " slots (" + (size / 9) + " rows)")
                    .color(NamedTextColor.AQUA).decoration(TextDecoration.ITALIC, false));

            // Active session indicator
            boolean active = vaultManager.hasActiveSession(onlinePlayer);
            lore.add(Component.text("Vault open: " + (active ? "✔ Yes" : "✘ No"))
                    .color(active ? NamedTextColor.YELLOW : NamedTextColor.DARK_GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        }

        lore.add(Component.empty());
        lore.add(Component.text("LEFT CLICK » Open vault").color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("RIGHT CLICK » Player options").color(NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));

        // Hides the default tooltip lines so only the lore below is shown.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        meta.lore(lore);
        skull.setItemMeta(meta);
        return skull;
    }

    /**
     * Returns the online players sorted alphabetically by name (case-insensitive).
     */
    private List<OfflinePlayer> getPlayerList() {
        // Copied into a new list, so sorting never touches the server's collection. The copy
        // becomes the session snapshot, which later joins and leaves do not change.
        List<OfflinePlayer> list = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Sort online players alphabetically
        list.sort(Comparator.comparing(p -> {
            String n = p.getName();
            // A null name sorts as an empty string, which puts it before every named player.
            return (n != null) ? n : "";
        }, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    // ── Session state (inner class) ───────────────────────────────────────────

    /**
     * Tracks the state of one admin's open admin-panel session.
     */
    public static class AdminGuiSession {

        private final UUID adminUUID;
        /** Current page index (0-based). */
        private int page;
        /** Total available pages. */
        private int totalPages;
        /** Snapshot of the player list taken when the panel is opened or refreshed; used for page turns. */
        private List<OfflinePlayer> playerSnapshot = new ArrayList<>();
        /** The player currently selected for the options sub-menu. */
        private OfflinePlayer selectedPlayer;
        /** True once the admin has opened the options sub-menu for a player. */
        private boolean inOptionsMenu = false;
        /** True while the admin inventory is being reopened; cleared on the next tick. */
        private boolean turningPage = false;

        public AdminGuiSession(UUID adminUUID, int page, int totalPages) {
            this.adminUUID  = adminUUID;
            this.page       = page;
            this.totalPages = totalPages;
        }

        public UUID getAdminUUID()                          { return adminUUID; }
        public int  getPage()                               { return page; }
        public void setPage(int p)                          { this.page = p; }
        public int  getTotalPages()                         { return totalPages; }
        public void setTotalPages(int t)                    { this.totalPages = t; }
        public List<OfflinePlayer> getPlayerSnapshot()      { return playerSnapshot; }
        /**
         * The list is kept as given, not copied.
         */
        public void setPlayerSnapshot(List<OfflinePlayer> s){ this.playerSnapshot = s; }
        public OfflinePlayer getSelectedPlayer()            { return selectedPlayer; }
        public void setSelectedPlayer(OfflinePlayer p)      { this.selectedPlayer = p; }
        public boolean isInOptionsMenu()                    { return inOptionsMenu; }
        public void setInOptionsMenu(boolean b)             { this.inOptionsMenu = b; }
        /** @return true while the inventory is being reopened. */
        public boolean isTurningPage()                      { return turningPage; }
        /** @param t set to true while a reopen is in progress; cleared on the next tick. */
        public void setTurningPage(boolean t)               { this.turningPage = t; }
    }

    /**
     * This checks only that a session exists. It does not check which inventory the admin
     * currently has open.
     */
    public boolean isAdminGUI(Player admin) {
        return adminSessions.containsKey(admin.getUniqueId());
    }

    public AdminGuiSession getAdminSession(Player admin) {
        return adminSessions.get(admin.getUniqueId());
    }

    public void removeAdminSession(Player admin) {
        adminSessions.remove(admin.getUniqueId());
    }
}
