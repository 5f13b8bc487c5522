/*
 * Routes inventory clicks and closes from the player vault, the admin player list and the rollback
 * screen to the vault manager and the GUIs, and ties vault saving and snapshots to closes, joins
 * and quits. onClick chooses the GUI in a fixed order: the rollback inventory first, then the
 * clicker's own vault session inventory, then any admin session. onClose checks the same kinds by
 * the inventory that is closing, and page-turn and switching flags let a close caused by a redraw
 * keep its session. The pendingSaves set is shared between the click handler and the scheduled
 * task, and merges a burst of vault clicks into one delayed save.
 */
package com.lanrono.listener;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.storage.VaultData;
import com.lanrono.util.PlayerIdentifier;
import com.lanrono.vault.AdminGUI;
import com.lanrono.vault.RollbackGUI;
import com.lanrono.vault.VaultGUI;
import com.lanrono.vault.VaultManager;
import com.lanrono.vault.VaultSession;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * Joins the players' clicks and closes to the vault, the admin panel and the rollback GUI,
 * and the vault's life to the snapshots.
 *
 * Which GUI an inventory belongs to is told by its holder: a vault inventory is held by a
 * VaultSession (viewers of one page share it), a rollback inventory by RollbackGUI's holder;
 * any other inventory open while an admin session exists is the admin panel. Opening one GUI
 * from another fires the close of the first, so a close only counts for the GUI whose inventory
 * is closing.
 */
public class VaultInventoryListener implements Listener {

    /**
     * Source of the config, the GUIs, the rollback manager and the scheduler; each handler fetches
     * them from here when the event arrives.
     */
    private final LanroNo plugin;
    /**
     * Owns the vault sessions, the cached vault data and the saving; every session lookup in this
     * listener goes through it.
     */
    private final VaultManager vaultManager;

    /** Players with a save-on-change save waiting. */
    private final Set<UUID> pendingSaves = new HashSet<>();

    public VaultInventoryListener(LanroNo plugin, VaultManager vaultManager) {
        this.plugin       = plugin;
        this.vaultManager = vaultManager;
    }

    // ── Clicks ────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        // Only players are handled; any other entity that clicks is left alone.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        int slot = event.getRawSlot();
        // Raw slots 0 to size-1 belong to the top inventory, higher raw slots belong to the
        // clicker's own inventory, and negative ones (a click outside the window) belong to
        // neither. With a 27-slot top, raw slot 26 is in the top and raw slot 27 is the player's
        // first slot.
        boolean inTop = slot >= 0 && slot < top.getSize();

        RollbackGUI rollbackGUI = plugin.getRollbackGUI();
        // Rollback is checked first and every click in it is cancelled, including shift-clicks
        // from the bottom inventory, so items cannot move in or out; only clicks on top slots
        // reach handleClick.
        if (rollbackGUI.isRollbackInventory(top)) {
            event.setCancelled(true);
            if (inTop) rollbackGUI.handleClick(player, slot);
            return;
        }

        VaultSession session = vaultManager.getSession(player);
        // The identity check against the session's own inventory stops another top inventory from
        // being treated as the vault while a session is still registered.
        if (session != null && top == session.getInventory()) {
            onVaultClick(event, player, session, slot, inTop);
            return;
        }

        // Any other top inventory counts as the admin panel only while the clicker has an admin
        // session; without one the click goes through untouched.
        AdminGUI.AdminGuiSession adminSession = plugin.getAdminGUI().getAdminSession(player);
        if (adminSession != null) {
            event.setCancelled(true);
            if (inTop) onAdminClick(player, adminSession, slot, event.isRightClick());
        }
    }

    private void onVaultClick(InventoryClickEvent event, Player player, VaultSession session,
                              int slot, boolean inTop) {
        VaultGUI gui = vaultManager.getVaultGUI();
        // Nav slots are always cancelled so their buttons stay in place; only SLOT_PREV and
        // SLOT_NEXT turn the page, and any other nav slot is just blocked.
        if (inTop && gui.isNavSlot(slot, session)) {
            event.setCancelled(true);
            if (slot == VaultGUI.SLOT_PREV) vaultManager.turnPage(player, false);
            else if (slot == VaultGUI.SLOT_NEXT) vaultManager.turnPage(player, true);
            return;
        }
        // The last page may end before its 45 slots: what lies past the vault's end is not saved
        if (inTop && gui.toGlobalIndex(slot, session) >= session.getTotalSlots()) {
            event.setCancelled(true);
            return;
        }
        // Clicks that reach this point stay uncancelled, so Bukkit moves the item after this
        // handler returns; a delayed save reads the inventory after the move, where an immediate
        // save would miss it. Clicks in the bottom inventory also schedule a save.
        if (plugin.getConfigManager().saveOnChange()) scheduleSave(player, session);
    }

    /** behavior.save-on-change: saves the open vault auto-save-delay ticks after a change. */
    private void scheduleSave(Player player, VaultSession session) {
        // Set.add returns false when a save is already queued for this player, so a run of clicks
        // inside the delay gives one save that holds all of them.
        if (!pendingSaves.add(player.getUniqueId())) return;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            pendingSaves.remove(player.getUniqueId());
            if (vaultManager.getSession(player) != session) return; // closed meanwhile: already saved
            // The live inventory is copied into the cache before saveVault, so the save writes
            // what the player sees now.
            vaultManager.saveInventoryToCache(player);
            vaultManager.saveVault(player);
        }, plugin.getConfigManager().getAutoSaveDelay());
    }

    private void onAdminClick(Player admin, AdminGUI.AdminGuiSession session, int slot, boolean rightClick) {
        AdminGUI adminGUI = plugin.getAdminGUI();
        // The same slot numbers mean option buttons here, so this layout is dispatched on its own
        // and the list switch below is skipped.
        if (session.isInOptionsMenu()) {
            OfflinePlayer target = session.getSelectedPlayer();
            switch (slot) {
                case AdminGUI.OPT_OPEN_VAULT -> openTargetVault(admin, target);
                case AdminGUI.OPT_CLEAR      -> clearTargetVault(admin, target);
                case AdminGUI.OPT_INFO       -> adminGUI.sendVaultInfo(admin, target);
                case AdminGUI.OPT_ROLLBACK   -> plugin.getRollbackGUI().openRollbackGUI(admin, target);
                case AdminGUI.OPT_BACK       -> {
                    // The flag is cleared first, so later clicks are read as list clicks again.
                    session.setInOptionsMenu(false);
                    adminGUI.refreshAdminGUI(admin);
                }
                default -> { }
            }
            return;
        }

        switch (slot) {
            case AdminGUI.SLOT_PREV    -> adminGUI.prevPage(admin);
            case AdminGUI.SLOT_NEXT    -> adminGUI.nextPage(admin);
            case AdminGUI.SLOT_REFRESH -> adminGUI.refreshAdminGUI(admin);
            case AdminGUI.SLOT_CLOSE   -> admin.closeInventory();
            default -> {
                // Maps a list slot to an entry of the player list. For a page size of 45, slot 3
                // on page 2 (counted from 0) is entry 2*45+3 = 93.
                int index = session.getPage() * AdminGUI.ITEMS_PER_PAGE + slot;
                // Slots past the list area that no button matched are ignored, and so are the
                // empty tail slots on the last page.
                if (slot >= AdminGUI.ITEMS_PER_PAGE || index >= session.getPlayerSnapshot().size()) return;
                OfflinePlayer target = session.getPlayerSnapshot().get(index);
                // Right-click opens the per-player options; any other click opens the vault at
                // once.
                if (rightClick) adminGUI.openPlayerOptions(admin, target);
                else openTargetVault(admin, target);
            }
        }
    }

    private void openTargetVault(Player admin, OfflinePlayer target) {
        // An online target is opened through its live Player. An offline target is opened by the
        // identifier built in the configured UUID or name mode.
        Player online = Bukkit.getPlayer(target.getUniqueId());
        if (online != null) {
            vaultManager.openVault(admin, online, online.getName());
        } else {
            vaultManager.openVaultByIdentifier(admin,
                    PlayerIdentifier.get(target, plugin.getConfigManager().useUUIDs()), target.getName());
        }
    }

    private void clearTargetVault(Player admin, OfflinePlayer target) {
        ConfigManager config = plugin.getConfigManager();
        String id = PlayerIdentifier.get(target, config.useUUIDs());
        Player online = Bukkit.getPlayer(target.getUniqueId());
        VaultData cached = vaultManager.getCachedData(id);
        // Chooses the slot count to clear to: the cached vault's size, else the online player's
        // computed size, else the configured default. For example, an offline target with no
        // cached vault gets getDefaultSize().
        int slots = cached != null ? cached.getTotalSlots()
                : online != null ? vaultManager.calculateVaultSize(online) : config.getDefaultSize();
        vaultManager.clearVault(id, slots);
        admin.sendMessage(Component.text("§aCleared §f" + target.getName() + "§a's vault."));
    }

    // ── Closes ────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onClose(InventoryCloseEvent event) {
        // While disabling, saveAllAndClose has saved every open vault already
        if (!(event.getPlayer() instanceof Player player) || !plugin.isEnabled()) return;
        Inventory inv = event.getInventory();

        RollbackGUI rollbackGUI = plugin.getRollbackGUI();
        // Rollback closes fired while switching screens or going back keep the rollback session;
        // only a real close removes it.
        if (rollbackGUI.isRollbackInventory(inv)) {
            if (!rollbackGUI.isSwitching(player) && !rollbackGUI.isGoingBack(player))
                rollbackGUI.removeSession(player);
            return;
        }

        // getHolder(false) reads the holder without taking a block-state snapshot; every vault
        // page, including one an admin opened for another player, is held by a VaultSession.
        if (inv.getHolder(false) instanceof VaultSession) {
            VaultSession session = vaultManager.getSession(player);
            // Only the closer's current session inventory counts, and not during a page turn,
            // where closing the old page is part of opening the next. A close from an inventory
            // that was already replaced is ignored.
            if (session != null && inv == session.getInventory() && !session.isTurningPage())
                closeVault(player, session);
            // Returns even when nothing was closed, so closing a vault cannot end an admin
            // session.
            return;
        }

        AdminGUI adminGUI = plugin.getAdminGUI();
        AdminGUI.AdminGuiSession adminSession = adminGUI.getAdminSession(player);
        // Any other closing inventory ends the admin session, unless the panel is redrawing a
        // page.
        if (adminSession != null && !adminSession.isTurningPage())
            adminGUI.removeAdminSession(player);
    }

    private void closeVault(Player player, VaultSession session) {
        // The identifier is read before closeSession ends the session.
        String id = session.getVaultOwnerIdentifier();
        // Order matters: cache, then save, then a snapshot built from the data just cached, and
        // the session is closed last so all three steps still find it.
        vaultManager.saveInventoryToCache(player);
        vaultManager.saveVault(player);
        plugin.getRollbackManager().onPlayerVaultClose(player, id, vaultManager.getCachedData(id));
        vaultManager.closeSession(player);
        player.sendMessage(plugin.getConfigManager().parseMessage("vault-closed"));
    }

    // ── Join, quit, damage ────────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getRollbackManager().onPlayerLogin(event.getPlayer());
    }

    /** The quit closes the open inventory first, so the vault is saved and still cached here. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getRollbackManager().onPlayerLogout(player);
        // All three kinds of session are dropped for the leaving player.
        vaultManager.closeSession(player);
        plugin.getAdminGUI().removeAdminSession(player);
        plugin.getRollbackGUI().removeSession(player);
    }

    /** behavior.close-on-damage: closing the vault saves it. */
    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Only a player with an open vault session is closed, so damage taken in the admin or
        // rollback screen leaves them open.
        if (plugin.getConfigManager().closeOnDamage() && event.getEntity() instanceof Player player
                && vaultManager.hasActiveSession(player)) {
            player.closeInventory();
        }
    }
}
