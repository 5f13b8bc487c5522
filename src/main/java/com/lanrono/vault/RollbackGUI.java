/*
 * Builds and drives a paged 54-slot chest menu in which a staff member picks one of a player's
 * stored snapshots to restore. openRollbackGUI shows a loading inventory, fetches snapshots
 * asynchronously from RollbackManager, then back on the main thread stores a RollbackSession keyed
 * by the admin's UUID and opens the first page. Clicks go through handleClick to paging, a return
 * to AdminGUI, or applyRollback. The sessions and modes maps are shared state that listeners read
 * through hasSession, isSwitching and isGoingBack, so close events caused by swapping or leaving
 * the menu can be told apart from a real close.
 */
package com.lanrono.vault;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.storage.SnapshotData;

import java.util.ArrayList;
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
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Admin-facing GUI that lets staff browse a player's snapshot history
 * and restore any snapshot.
 */
public class RollbackGUI {

    public static final int  INV_SIZE       = 54;
    /**
     * Snapshot items fill slots 0 through 44, so page p shows list entries p*45 to p*45+44; the
     * sixth row is kept for the controls below.
     */
    public static final int  ITEMS_PER_PAGE = 45;

    /**
     * Bottom-row control slots; every other slot from 45 up shows filler and is ignored by
     * handleClick.
     */
    public static final int  SLOT_PREV      = 45;
    public static final int  SLOT_BACK      = 48;
    public static final int  SLOT_PAGE_INFO = 49;
    public static final int  SLOT_NEXT      = 53;

    private final LanroNo plugin;
    private final ConfigManager   config;
    private final RollbackManager rollbackManager;
    private final AdminGUI        adminGUI;

    // Active sessions: adminUUID → RollbackSession
    private final Map<UUID, RollbackSession> sessions = new HashMap<>();

    // Transition state per admin, so close events fired while swapping
    // or leaving inventories can be told apart from a real close.
    private enum Mode { NONE, SWITCHING, GOING_BACK }
    /**
     * A missing key means no transition; hasSession counts any present entry, even NONE, as an
     * active session, so entries must be cleared by the deferred tasks or removeSession.
     */
    private final Map<UUID, Mode> modes = new HashMap<>();

    public RollbackGUI(LanroNo plugin, ConfigManager config,
                       RollbackManager rollbackManager, AdminGUI adminGUI) {
        this.plugin          = plugin;
        this.config          = config;
        this.rollbackManager = rollbackManager;
        this.adminGUI        = adminGUI;
    }

    // ── Permission helper ────────────────────────────────────────────────

    private boolean hasRollbackPermission(Player viewer) {
        // Any one of the three nodes is enough; it is checked again when loading finishes and on
        // every click, so losing it part-way ends the session.
        return viewer.hasPermission("ecvault.admin.rollback")
            || viewer.hasPermission("ecvault.admin")
            || viewer.hasPermission("ecvault.*");
    }

    // ── Public entry point ───────────────────────────────────────────────

    public void openRollbackGUI(Player admin, OfflinePlayer target) {
        if (!hasRollbackPermission(admin)) {
            admin.sendMessage(Component.text(
                "§cYou don't have permission to view rollback history."));
            return;
        }

        // The storage key follows the config: the UUID string, or the lowercased name, with a
        // literal fallback when the target has no known name.
        String identifier = config.useUUIDs()
            ? target.getUniqueId().toString()
            : (target.getName() != null ? target.getName().toLowerCase() : "unknown");
        String displayName = target.getName() != null ? target.getName() : "Unknown";

        modes.put(admin.getUniqueId(), Mode.NONE); // no-op during async wait
        // The loading inventory reference is kept so the completion task can check, by identity,
        // whether the admin still has it open.
        Inventory loading = buildLoadingInventory(displayName);
        admin.openInventory(loading);

        // The future may complete off the main thread, so all inventory and map work is posted
        // back with runTask.
        rollbackManager.getSnapshots(identifier)
            .thenAccept(snaps -> {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!admin.isOnline() || !hasRollbackPermission(admin)
                            || admin.getOpenInventory().getTopInventory() != loading) { // closed or left meanwhile
                        // Clears the NONE entry set before loading, so the admin is no longer
                        // reported as having a session.
                        removeSession(admin);
                        return;
                    }
                    // An empty list is still accepted; it gives one page holding only filler and
                    // controls.
                    RollbackSession session = new RollbackSession(
                        admin.getUniqueId(), identifier, displayName, snaps);
                    sessions.put(admin.getUniqueId(), session);
                    // Set SWITCHING so the InventoryCloseEvent for the loading
                    // inventory (which Bukkit fires internally) doesn't remove
                    // our session.  Cleared after the snapshot inventory opens.
                    modes.put(admin.getUniqueId(), Mode.SWITCHING);
                    admin.openInventory(buildSnapshotInventory(session));
                    // One tick later the swap is done, so the mode drops back to NONE; if the
                    // session was removed in between, no mode is put back.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (sessions.containsKey(admin.getUniqueId()))
                            modes.put(admin.getUniqueId(), Mode.NONE);
                    });
                });
            })
            .exceptionally(ex -> {
                // The state is cleared and the admin told on the main thread; returning null lets
                // the derived future complete normally.
                plugin.getLogger().warning("[RollbackGUI] Failed to load snapshots: " + ex.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    removeSession(admin);
                    admin.sendMessage(Component.text("§cFailed to load snapshot history."));
                });
                return null;
            });
    }

    // ── Navigation ───────────────────────────────────────────────────────

    public void nextPage(Player admin) {
        RollbackSession s = sessions.get(admin.getUniqueId());
        // Stops on the last page: with 90 snapshots totalPages is 2, so index 1 is last and a
        // further click does nothing.
        if (s == null || s.getPage() >= s.getTotalPages() - 1) return;
        s.setPage(s.getPage() + 1);
        // SWITCHING must be set before openInventory, because opening the new page fires a close
        // event for the old one that listeners would otherwise treat as a real close.
        modes.put(admin.getUniqueId(), Mode.SWITCHING);
        admin.openInventory(buildSnapshotInventory(s));
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (sessions.containsKey(admin.getUniqueId()))
                modes.put(admin.getUniqueId(), Mode.NONE);
        });
    }

    public void prevPage(Player admin) {
        RollbackSession s = sessions.get(admin.getUniqueId());
        // Page 0 has no previous page; the same SWITCHING then NONE sequence as nextPage follows.
        if (s == null || s.getPage() <= 0) return;
        s.setPage(s.getPage() - 1);
        modes.put(admin.getUniqueId(), Mode.SWITCHING);
        admin.openInventory(buildSnapshotInventory(s));
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (sessions.containsKey(admin.getUniqueId()))
                modes.put(admin.getUniqueId(), Mode.NONE);
        });
    }

    /**
     * The session is dropped at once, but the GOING_BACK entry keeps hasSession true until the
     * two-tick task removes it and, if the admin is still online, opens AdminGUI.
     */
    public void goBack(Player admin) {
        // Mark as going back so the InventoryCloseEvent is a no-op
        modes.put(admin.getUniqueId(), Mode.GOING_BACK);
        sessions.remove(admin.getUniqueId());
        // Defer by two ticks so the close event finishes before we open AdminGUI
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            modes.remove(admin.getUniqueId());
            if (admin.isOnline()) adminGUI.openAdminGUI(admin);
        }, 2L);
    }

    // ── Click handling ───────────────────────────────────────────────────

    public boolean handleClick(Player admin, int slot) {
        // Every path returns true; losing permission ends the session and closes the menu before
        // anything else is checked.
        if (!hasRollbackPermission(admin)) {
            removeSession(admin); admin.closeInventory(); return true;
        }
        RollbackSession session = sessions.get(admin.getUniqueId());
        if (session == null) return true;

        if (slot == SLOT_NEXT) { nextPage(admin);  return true; }
        if (slot == SLOT_PREV) { prevPage(admin);  return true; }
        if (slot == SLOT_BACK) { goBack(admin);    return true; }
        // Remaining slots from 45 up, such as 46 or 49, hold filler or the page info and do
        // nothing.
        if (slot >= SLOT_PREV || slot == SLOT_PAGE_INFO) return true;

        // Maps the clicked slot to a list position: slot 10 on page index 1 is entry 1*45+10 = 55;
        // slots past the end of a short last page hold filler and fail the size check.
        int absIndex = session.getPage() * ITEMS_PER_PAGE + slot;
        List<SnapshotData> snaps = session.getSnapshots();
        if (absIndex >= snaps.size()) return true;

        applyRollback(admin, session, snaps.get(absIndex));
        return true;
    }

    private void applyRollback(Player admin, RollbackSession session, SnapshotData chosen) {
        admin.sendMessage(Component.text(
            "§eApplying rollback for §f" + session.getDisplayName()
            + " §eto snapshot from §f" + chosen.getFormattedTime()
            + " §7(" + formatTrigger(chosen.getTriggerType()) + ")§e…"));

        // The restore is handed to RollbackManager with the stored identifier and snapshot id, and
        // the menu closes as soon as this call returns.
        rollbackManager.applyRollback(admin, session.getIdentifier(), chosen.getSnapshotId());

        // Mark going-back BEFORE closing so handleClose is a no-op.
        // Cleared after two ticks.
        modes.put(admin.getUniqueId(), Mode.GOING_BACK);
        sessions.remove(admin.getUniqueId());
        admin.closeInventory();
        plugin.getServer().getScheduler().runTaskLater(plugin, () ->
            modes.remove(admin.getUniqueId()), 2L);
    }

    // ── Inventory-holder interface ───────────────────────────────────────

    public boolean isRollbackInventory(Inventory inv) {
        // Identifies the menu by holder type, so the loading screen and every snapshot page all
        // match.
        return inv != null && inv.getHolder(false) instanceof RollbackHolder;
    }

    /**
     * Acts only as a type marker checked by isRollbackInventory; nothing in this class sets its
     * inventory field.
     */
    private static final class RollbackHolder implements InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }

    // ── Inventory builders ───────────────────────────────────────────────

    private Inventory buildLoadingInventory(String playerName) {
        Component title = Component.text("⏳ Loading history for ")
            .color(NamedTextColor.GOLD).decoration(TextDecoration.BOLD, true)
            .append(Component.text(playerName)
                .color(NamedTextColor.WHITE).decoration(TextDecoration.BOLD, false));

        Inventory inv = Bukkit.createInventory(new RollbackHolder(), INV_SIZE, title);
        // Every slot starts as filler; the clock then goes in slot 22, the middle of the third
        // row.
        for (int i = 0; i < INV_SIZE; i++) inv.setItem(i, buildFiller());

        inv.setItem(22, VaultGUI.buildStaticItem(Material.CLOCK,
            Component.text("Loading snapshots…")
                .color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false),
            List.of()));
        return inv;
    }

    private Inventory buildSnapshotInventory(RollbackSession session) {
        Component title = Component.text("⏪ Rollback: ")
            .color(NamedTextColor.DARK_AQUA).decoration(TextDecoration.BOLD, true)
            .append(Component.text(session.getDisplayName())
                .color(NamedTextColor.WHITE).decoration(TextDecoration.BOLD, false));

        Inventory inv = Bukkit.createInventory(new RollbackHolder(), INV_SIZE, title);
        for (int i = 0; i < INV_SIZE; i++) inv.setItem(i, buildFiller());

        List<SnapshotData> snaps = session.getSnapshots();
        // Example: 100 snapshots on page index 2 give start 90 and end min(135, 100) = 100, so ten
        // items fill slots 0 to 9 and the rest stay filler.
        int start = session.getPage() * ITEMS_PER_PAGE;
        int end   = Math.min(start + ITEMS_PER_PAGE, snaps.size());
        for (int i = start; i < end; i++)
            inv.setItem(i - start, buildSnapshotItem(snaps.get(i), i + 1));

        // An arrow appears only when the move is possible, matching the guards in prevPage and
        // nextPage; otherwise the slot shows filler.
        inv.setItem(SLOT_PREV, session.getPage() > 0
            ? VaultGUI.buildStaticItem(Material.ARROW,
                Component.text("◄ Previous Page").color(NamedTextColor.YELLOW)
                    .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
                List.of())
            : buildFiller());

        inv.setItem(SLOT_BACK, VaultGUI.buildStaticItem(Material.BARRIER,
            Component.text("◄ Back").color(NamedTextColor.RED)
                .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
            List.of(Component.text("Return to admin panel").color(NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false))));

        // ── Slot 49: page info (static item) ──
        int curPage = session.getPage() + 1;
        // With no snapshots this reads Page 1 / 1, since totalPages is at least one.
        int totPage = session.getTotalPages();
        inv.setItem(SLOT_PAGE_INFO, VaultGUI.buildStaticItem(Material.PAPER,
            Component.text("Page " + curPage + " / " + totPage)
                .color(NamedTextColor.GOLD).decoration(TextDecoration.BOLD, true)
                .decoration(TextDecoration.ITALIC, false),
            List.of(
                Component.text("Total snapshots: " + snaps.size())
                    .color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                Component.empty(),
                Component.text("Click a snapshot to restore it")
                    .color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false))));

        inv.setItem(SLOT_NEXT, session.getPage() < session.getTotalPages() - 1
            ? VaultGUI.buildStaticItem(Material.ARROW,
                Component.text("Next Page ►").color(NamedTextColor.YELLOW)
                    .decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false),
                List.of())
            : buildFiller());

        return inv;
    }

    private ItemStack buildSnapshotItem(SnapshotData snap, int globalIndex) {
        // Glass pane colour by trigger type
        Material mat = switch (snap.getTriggerType()) {
            case "LOGIN"     -> Material.LIME_STAINED_GLASS_PANE;
            case "LOGOUT"    -> Material.RED_STAINED_GLASS_PANE;
            case "SCHEDULED" -> Material.BLUE_STAINED_GLASS_PANE;
            case "MANUAL"    -> Material.PURPLE_STAINED_GLASS_PANE;
            default          -> Material.WHITE_STAINED_GLASS_PANE;
        };

        NamedTextColor triggerColor = switch (snap.getTriggerType()) {
            case "LOGIN"     -> NamedTextColor.GREEN;
            case "LOGOUT"    -> NamedTextColor.RED;
            case "SCHEDULED" -> NamedTextColor.AQUA;
            case "MANUAL"    -> NamedTextColor.LIGHT_PURPLE;
            default          -> NamedTextColor.WHITE;
        };

        // The name reads like "#12" followed by the formatted time, the index in bold gold and the
        // time in plain white.
        Component name = Component.text("#" + globalIndex + "  ")
            .color(NamedTextColor.GOLD).decoration(TextDecoration.BOLD, true)
            .decoration(TextDecoration.ITALIC, false)
            .append(Component.text(snap.getFormattedTime())
                .color(NamedTextColor.WHITE).decoration(TextDecoration.BOLD, false));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.add(Component.text("Trigger: ").color(NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false)
            .append(Component.text(formatTrigger(snap.getTriggerType()))
                .color(triggerColor).decoration(TextDecoration.ITALIC, false)));
        // Shows the snapshot's item count over its total slot count, both as the snapshot reports
        // them.
        lore.add(Component.text("Items: ").color(NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false)
            .append(Component.text(snap.getItemCount() + " / " + snap.getTotalSlots())
                .color(NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false)));
        lore.add(Component.text("Snapshot ID: #" + snap.getSnapshotId())
            .color(NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());
        lore.add(Component.text("LEFT CLICK to restore this snapshot")
            .color(NamedTextColor.YELLOW).decoration(TextDecoration.BOLD, true)
            .decoration(TextDecoration.ITALIC, false));

        ItemStack item = new ItemStack(mat);
        ItemMeta meta  = item.getItemMeta();
        // Meta is applied only when the item supplies one; otherwise the pane has no name or lore.
        if (meta != null) {
            meta.displayName(name);
            meta.lore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Maps the four known trigger codes to labels, showing SCHEDULED as Periodic; any other code
     * is shown unchanged.
     */
    private String formatTrigger(String t) {
        return switch (t) {
            case "LOGIN"     -> "Login";
            case "LOGOUT"    -> "Logout";
            case "SCHEDULED" -> "Periodic";
            case "MANUAL"    -> "Manual";
            default          -> t;
        };
    }

    private static ItemStack buildFiller() { return VaultGUI.buildStaticFiller(); }

    // ── Session helpers (public API for listeners) ───────────────────────

    /** True if this player has a rollback session OR is in a transition mode. */
    public boolean hasSession(Player player) {
        return sessions.containsKey(player.getUniqueId())
            || modes.containsKey(player.getUniqueId());
    }

    /** True only while we are deliberately closing to return to AdminGUI. */
    public boolean isGoingBack(Player player) {
        return modes.getOrDefault(player.getUniqueId(), Mode.NONE) == Mode.GOING_BACK;
    }

    /** True while we are in the middle of swapping inventories (page nav / load). */
    public boolean isSwitching(Player player) {
        return modes.getOrDefault(player.getUniqueId(), Mode.NONE) == Mode.SWITCHING;
    }

    public RollbackSession getSession(Player player) { return sessions.get(player.getUniqueId()); }

    /**
     * Clears both maps, so hasSession turns false and pending SWITCHING-reset tasks, which check
     * sessions first, will not put a NONE mode back.
     */
    public void removeSession(Player player) {
        sessions.remove(player.getUniqueId());
        modes.remove(player.getUniqueId());
    }

    /** Public access to the snapshot inventory builder. */
    public Inventory buildSnapshotInventoryPublic(RollbackSession session) {
        // Builds the current page from the session without setting any mode, so a caller that
        // opens it over this menu must handle the resulting close event itself.
        return buildSnapshotInventory(session);
    }

    // ── Session data class ───────────────────────────────────────────────

    public static class RollbackSession {
        private final UUID   adminUUID;
        private final String identifier;
        private final String displayName;
        private final List<SnapshotData> snapshots;
        private final int totalPages;
        private int page = 0;

        public RollbackSession(UUID adminUUID, String identifier,
                               String displayName, List<SnapshotData> snapshots) {
            this.adminUUID   = adminUUID;
            this.identifier  = identifier;
            this.displayName = displayName;
            this.snapshots   = snapshots;
            // Rounds up and never goes below one: 45 snapshots give 1 page, 46 give 2, and 0 give
            // 1.
            this.totalPages  = Math.max(1, (int) Math.ceil(snapshots.size() / (double) ITEMS_PER_PAGE));
        }

        public UUID   getAdminUUID()  { return adminUUID; }
        public String getIdentifier() { return identifier; }
        public String getDisplayName(){ return displayName; }
        public List<SnapshotData> getSnapshots() { return snapshots; }
        public int    getTotalPages() { return totalPages; }
        public int    getPage()       { return page; }
        /**
         * No bounds check here; nextPage and prevPage keep the value between 0 and totalPages - 1.
         */
        public void   setPage(int p)  { this.page = p; }
    }
}
