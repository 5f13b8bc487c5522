/*
 * Coordinates vault viewing: loads VaultData asynchronously from StorageManager into an in-memory
 * cache keyed by owner identifier, opens paged inventories through per-viewer sessions, copies
 * edited pages back into the cache and writes the cache to storage on request or at shutdown.
 * Storage callbacks are moved onto the main server thread with the scheduler before they touch
 * players, sessions or inventories. Three concurrent collections are shared by all methods:
 * sessions by viewer UUID, cached vaults by owner identifier, and viewers with a load in progress.
 * saveVault writes only the cache, so a viewer's open page reaches storage only after
 * saveCurrentPageToCache has run while that page is still the top inventory.
 */
package com.lanrono.vault;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.storage.StorageManager;
import com.lanrono.storage.VaultData;
import com.lanrono.util.PlayerIdentifier;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * VaultManager — central coordinator for all vault operations.
 *
 * Highlights:
 * - expandVaultData(): grows vault arrays when player gains a size permission
 * - calculateVaultSize(): uses config-based perm sizes
 * - safeResolveSize(): grows vault to the permission size, never shrinks it
 * - turnPage(): opens a new Bukkit inventory to handle >45 slot pagination
 * - saveCurrentPageToCache(): prevents item loss during page navigation
 */
public class VaultManager {

    private final LanroNo plugin;
    private final ConfigManager config;
    private final StorageManager storage;
    private final VaultGUI vaultGUI;

    /**
     * One session per viewer; several viewers can hold sessions on the same owner identifier.
     */
    private final Map<UUID, VaultSession> activeSessions;
    /**
     * Keyed by the PlayerIdentifier string for the owner, and shared by every viewer of that
     * vault.
     */
    private final Map<String, VaultData> vaultCache;
    /**
     * Viewer UUIDs with a storage load in progress; they are removed in both load callbacks and in
     * closeSession.
     */
    private final Set<UUID> loadingPlayers;

    public static final int MAX_VAULT_SIZE = 270;
    public static final int MIN_VAULT_SIZE = 9;

    /**
     * Descending, so the fallback scan in calculateVaultSize returns the largest granted size.size
     * permission; all are multiples of 9, with 270 filling six 45-slot pages.
     */
    private static final int[] AVAILABLE_SIZES = {270, 243, 216, 189, 162, 135, 108, 90, 81, 72, 63, 54, 45, 36, 27, 18, 9};
    private static final String SIZE_PERM_PREFIX = "ecvault.size.";

    public VaultManager(LanroNo plugin, ConfigManager config, StorageManager storage) {
        this.plugin = plugin;
        this.config = config;
        this.storage = storage;
        this.vaultGUI = new VaultGUI(config);
        this.activeSessions = new ConcurrentHashMap<>();
        this.vaultCache = new ConcurrentHashMap<>();
        this.loadingPlayers = ConcurrentHashMap.newKeySet();
        plugin.getLogger().info("VaultManager initialized.");
    }

    // ── Open vault ────────────────────────────────────────────────────────────

    public void openVault(Player player) {
        openVault(player, player, null);
    }

    public void openVault(Player viewer, Player target, String targetName) {
        String identifier = PlayerIdentifier.get(target, config.useUUIDs());
        String displayName = targetName != null ? targetName : target.getName();
        boolean isOwnVault = viewer.getUniqueId().equals(target.getUniqueId());

        // When viewer and target are the same player, both branches give the same size; only the
        // owner's own vault is later resized.
        int permissionSize = isOwnVault ? calculateVaultSize(viewer) : calculateVaultSize(target);
        debug("openVault: viewer=" + viewer.getName() + " target=" + displayName + " isOwn=" + isOwnVault
                + " permSize=" + permissionSize);

        // A cache hit opens at once without the loading guard. safeResolveSize returns the same
        // object when nothing changes, so the identity check detects a grown copy; for example,
        // cached 54 slots with a permission of 108 stores and opens a 108-slot copy.
        VaultData cached = vaultCache.get(identifier);
        if (cached != null) {
            debug("Cache hit for " + identifier + " savedSlots=" + cached.getTotalSlots());
            VaultData toOpen = isOwnVault ? safeResolveSize(cached, permissionSize) : cached;
            if (toOpen != cached) vaultCache.put(identifier, toOpen);
            openVaultInventory(viewer, toOpen, displayName, isOwnVault);
            return;
        }

        // Prevent multiple parallel load requests from the same player
        if (loadingPlayers.contains(viewer.getUniqueId()))
            return;
        loadingPlayers.add(viewer.getUniqueId());

        viewer.sendMessage(config.parseMessage("loading-vault"));

        // The callback may run on a storage thread, so all work is rescheduled onto the main
        // thread; the online check covers a viewer who left while loading.
        storage.loadVault(target)
                .thenAccept(vaultData -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    loadingPlayers.remove(viewer.getUniqueId());
                    if (!viewer.isOnline())
                        return;

                    VaultData data;
                    // No saved vault gives a new empty vault at the permission size, for own and
                    // other players' vaults alike.
                    if (vaultData == null) {
                        data = new VaultData(identifier, permissionSize);
                        debug("New vault for " + identifier + " size=" + permissionSize);
                    } else {
                        debug("Loaded vault for " + identifier + " savedSlots=" + vaultData.getTotalSlots() + " items="
                                + vaultData.getItemCount());
                        data = isOwnVault ? safeResolveSize(vaultData, permissionSize) : vaultData;
                    }

                    vaultCache.put(identifier, data);
                    openVaultInventory(viewer, data, displayName, isOwnVault);
                }))
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "Failed to load vault: " + identifier, ex);
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        loadingPlayers.remove(viewer.getUniqueId());
                        if (viewer.isOnline())
                            viewer.sendMessage(config.parseMessage("error-loading"));
                    });
                    return null;
                });
    }

    /**
     * For players who are not online: needs storage with offline access, always loads from storage
     * and replaces any cached entry for that identifier, never resizes, and reports the player as
     * not found instead of creating a vault when nothing is stored.
     */
    public void openVaultByIdentifier(Player viewer, String identifier, String displayName) {
        if (!storage.supportsOfflineAccess()) {
            viewer.sendMessage(config.parseMessage("pdc-offline-warning"));
            return;
        }

        if (loadingPlayers.contains(viewer.getUniqueId()))
            return;
        loadingPlayers.add(viewer.getUniqueId());

        debug("openVaultByIdentifier: identifier=" + identifier);
        viewer.sendMessage(config.parseMessage("loading-vault"));

        storage.loadVault(identifier)
                .thenAccept(vaultData -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    loadingPlayers.remove(viewer.getUniqueId());
                    if (!viewer.isOnline())
                        return;
                    if (vaultData == null) {
                        viewer.sendMessage(config.parseMessage("player-not-found", Map.of("player", displayName)));
                        return;
                    }
                    debug("Offline vault loaded: " + identifier + " savedSlots=" + vaultData.getTotalSlots() + " items="
                            + vaultData.getItemCount());
                    vaultCache.put(identifier, vaultData);
                    openVaultInventory(viewer, vaultData, displayName, false);
                }))
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "Failed to load offline vault: " + identifier, ex);
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        loadingPlayers.remove(viewer.getUniqueId());
                        if (viewer.isOnline())
                            viewer.sendMessage(config.parseMessage("error-loading"));
                    });
                    return null;
                });
    }

    /**
     * Safely resolves the vault size by comparing saved size to permission size.
     * If the permission dictates a larger size, expands the items.
     * If permission dictates a smaller size, keeps the saved larger size to prevent
     * data loss.
     */
    private VaultData safeResolveSize(VaultData saved, int permissionSize) {
        // Example: saved 54 with a permission of 90 grows to 90; saved 108 with a permission of 54
        // stays at 108, so a lowered permission never shrinks a vault.
        int savedSlots = saved.getTotalSlots();

        if (savedSlots == permissionSize) {
            return saved;
        }

        if (permissionSize > savedSlots) {
            debug("Growing vault " + saved.getIdentifier() + " from " + savedSlots + " to " + permissionSize + " slots");
            return expandVaultData(saved, permissionSize);
        } else {
            debug("Permission size (" + permissionSize + ") < saved size (" + savedSlots + ") for "
                    + saved.getIdentifier() + " — keeping saved size to protect items");
            return saved; // Keep existing size holding more items
        }
    }

    /**
     * Expands a VaultData to a larger slot count, copying existing items.
     * New slots start as null.
     */
    private VaultData expandVaultData(VaultData old, int newSize) {
        // Requires newSize to be at least the old array's length, or arraycopy throws; the
        // last-updated time is carried over unchanged.
        ItemStack[] oldItems = old.getItems();
        ItemStack[] newItems = new ItemStack[newSize];
        System.arraycopy(oldItems, 0, newItems, 0, oldItems.length);
        return new VaultData(old.getIdentifier(), newItems, newSize, old.getLastUpdated());
    }

    // ── Open inventory ────────────────────────────────────────────────────────

    private void openVaultInventory(Player viewer, VaultData data, String ownerName, boolean isOwnVault) {
        int totalSlots = data.getTotalSlots();
        // Each open starts a fresh session on the first page.
        VaultSession session = new VaultSession(
                viewer.getUniqueId(), data.getIdentifier(),
                ownerName, totalSlots, isOwnVault);

        Component title = isOwnVault ? config.parseGuiTitle() : config.parseGuiTitleOther(ownerName);

        // May hand back another viewer's inventory for the same page instead of a newly built one.
        Inventory inv = pageInventory(session, data, title);

        // The session is registered before openInventory runs, so it is already in the map when
        // the view opens.
        activeSessions.put(viewer.getUniqueId(), session);
        viewer.openInventory(inv);
        playSound(viewer, "open");

        if (isOwnVault)
            viewer.sendMessage(config.parseMessage("vault-opened"));
        else
            viewer.sendMessage(config.parseMessage("vault-opened-other", Map.of("player", ownerName)));

        debug("Opened vault for " + viewer.getName() + " slots=" + totalSlots
                + " pages=" + session.getTotalPages() + " items=" + data.getItemCount());
    }

    // ── Page turning ──────────────────────────────────────────────────────────

    public void turnPage(Player viewer, boolean forward) {
        VaultSession session = activeSessions.get(viewer.getUniqueId());
        if (session == null || !session.isPaginated())
            return;

        // Must run before the page index changes: afterwards the page start points at the new page
        // and the open items would be copied into the wrong indices.
        saveCurrentPageToCache(viewer, session);

        boolean changed = forward ? session.nextPage() : session.prevPage();
        // At the first or last page the cache is still saved, but nothing else happens.
        if (!changed)
            return;

        VaultData data = vaultCache.get(session.getVaultOwnerIdentifier());
        if (data == null)
            return;

        // The flag stays set from just before the new view opens until one tick later, covering
        // the close of the previous page's view that openInventory causes.
        session.setTurningPage(true);

        Component title = session.isOwnVault() ? config.parseGuiTitle()
                : config.parseGuiTitleOther(session.getOwnerDisplayName());
        Inventory inv = pageInventory(session, data, title);
        viewer.openInventory(inv);
        playSound(viewer, "page-turn");

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> session.setTurningPage(false), 1L);

        debug(viewer.getName() + " → page " + (session.getCurrentPage() + 1) + "/" + session.getTotalPages());
    }

    /**
     * The inventory of another viewer's session on the same page of the same vault, else a new one:
     * viewers of a page share it, so none writes his own copy of the page over another's changes.
     */
    private Inventory pageInventory(VaultSession session, VaultData data, Component title) {
        // Scans every session and keeps the last one that matches on a different viewer, the same
        // owner, the same slot count and the same page. Viewers of a page then edit one Inventory
        // object, whose holder stays the session that built it; a new inventory is built from
        // cached items only when nothing matches.
        Inventory inv = null;
        for (VaultSession other : activeSessions.values()) {
            if (!other.getViewerUUID().equals(session.getViewerUUID())
                    && other.getVaultOwnerIdentifier().equals(session.getVaultOwnerIdentifier())
                    && other.getTotalSlots() == session.getTotalSlots() && other.getCurrentPage() == session.getCurrentPage())
                inv = other.getInventory();
        }
        if (inv == null)
            inv = vaultGUI.buildInventory(session, data.getItems(), title);
        session.setInventory(inv);
        return inv;
    }

    /**
     * Copies the first slotsOnPage slots of the viewer's top inventory into the item array at the
     * page offset; on the third page of a 100-slot vault that is slots 0–9 into indices 90–99. The
     * nav row is never copied, since a page holds at most 45 slots. The viewer's top inventory
     * must still be this session's page, because whatever is open gets written.
     */
    public void saveCurrentPageToCache(Player viewer, VaultSession session) {
        VaultData data = vaultCache.get(session.getVaultOwnerIdentifier());
        if (data == null)
            return;

        Inventory inv = viewer.getOpenInventory().getTopInventory();
        ItemStack[] allItems = data.getItems();

        int startIndex = session.getPageStartIndex();
        int endIndex = session.getPageEndIndex();
        int slotsOnPage = endIndex - startIndex;

        for (int i = 0; i < slotsOnPage; i++) {
            ItemStack item = inv.getItem(i);
            allItems[startIndex + i] = (item != null) ? item.clone() : null;
        }

        // The modified array is stored as a new VaultData built with withItems, replacing the
        // cache entry.
        vaultCache.put(session.getVaultOwnerIdentifier(), data.withItems(allItems));
        debug("Cached page " + (session.getCurrentPage() + 1) + " for "
                + session.getVaultOwnerIdentifier() + " slots " + startIndex + "-" + (endIndex - 1));
    }

    // ── Save to cache ─────────────────────────────────────────────────────────

    public void saveInventoryToCache(Player player) {
        VaultSession session = activeSessions.get(player.getUniqueId());
        if (session == null)
            return;
        saveCurrentPageToCache(player, session);
    }

    /**
     * Replaces the entry regardless of open sessions.
     */
    public void updateCache(String identifier, VaultData data) {
        vaultCache.put(identifier, data);
        debug("Cache updated externally for: " + identifier);
    }

    // ── Save to storage ───────────────────────────────────────────────────────

    public CompletableFuture<Void> saveVault(Player player) {
        // Writes the cached copy only; storage failures are logged and swallowed, so the returned
        // future completes normally.
        VaultSession session = activeSessions.get(player.getUniqueId());
        if (session == null)
            return CompletableFuture.completedFuture(null);

        VaultData data = vaultCache.get(session.getVaultOwnerIdentifier());
        if (data == null)
            return CompletableFuture.completedFuture(null);

        debug("Saving vault " + session.getVaultOwnerIdentifier()
                + " slots=" + data.getTotalSlots() + " items=" + data.getItemCount());

        return storage.saveVault(session.getVaultOwnerIdentifier(), data.getItems(), data.getTotalSlots())
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE,
                            "Failed to save vault: " + session.getVaultOwnerIdentifier(), ex);
                    return null;
                });
    }

    /**
     * The same write as saveVault, for an identifier without needing a session.
     */
    public CompletableFuture<Void> saveVaultDirect(String identifier) {
        VaultData data = vaultCache.get(identifier);
        if (data == null)
            return CompletableFuture.completedFuture(null);
        debug("Saving vault " + identifier + " slots=" + data.getTotalSlots() + " items=" + data.getItemCount());
        return storage.saveVault(identifier, data.getItems(), data.getTotalSlots())
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "Failed to save vault: " + identifier, ex);
                    return null;
                });
    }

    /**
     * Sets the cache to an empty array of the given size stamped with the current time. The
     * storage future is returned without a failure handler, so errors reach the caller, and
     * viewers' open inventories are left as they are.
     */
    public CompletableFuture<Void> clearVault(String identifier, int slots) {
        debug("Clearing vault: " + identifier + " slots=" + slots);
        ItemStack[] empty = new ItemStack[slots];
        VaultData cleared = new VaultData(identifier, empty, slots, System.currentTimeMillis());
        vaultCache.put(identifier, cleared);
        return storage.saveVault(identifier, empty, slots);
    }

    // ── Session close ─────────────────────────────────────────────────────────

    public void closeSession(Player player) {
        // Nothing is saved here; callers must cache and save first.
        loadingPlayers.remove(player.getUniqueId());

        VaultSession session = activeSessions.remove(player.getUniqueId());
        if (session == null)
            return;
        playSound(player, "close");
        debug("Session closed for " + player.getName());

        // Runs 100 ticks later and checks sessions at that time, so a viewer who reopens the vault
        // within the delay keeps the cached entry.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Evicted once no one views the vault: another viewer's saves still need it
            if (activeSessions.values().stream().noneMatch(
                    s -> s.getVaultOwnerIdentifier().equals(session.getVaultOwnerIdentifier()))) {
                vaultCache.remove(session.getVaultOwnerIdentifier());
                debug("Cache evicted for " + session.getVaultOwnerIdentifier());
            }
        }, 100L);
    }

    // ── Plugin shutdown ───────────────────────────────────────────────────────

    public void saveAllAndClose() {
        plugin.getLogger().info("Saving " + activeSessions.size() + " open vault(s) before shutdown...");

        // Each session is saved with a blocking join on the calling thread; a vault with several
        // viewers is written once per viewer, and sessions of players not online are skipped but
        // still cleared below.
        for (Map.Entry<UUID, VaultSession> entry : activeSessions.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline())
                continue;

            VaultSession session = entry.getValue();

            // A failed page copy is logged and the storage write still runs with whatever the
            // cache holds.
            try {
                saveCurrentPageToCache(player, session);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not cache vault for " + player.getName() + " during shutdown", e);
            }

            VaultData data = vaultCache.get(session.getVaultOwnerIdentifier());
            if (data != null) {
                try {
                    storage.saveVault(session.getVaultOwnerIdentifier(), data.getItems(), data.getTotalSlots()).join();
                    plugin.getLogger().info("Saved vault for " + player.getName()
                            + " (" + data.getItemCount() + " items)");
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE,
                            "Failed to save vault for " + player.getName() + " during shutdown", e);
                }
            }

            player.closeInventory();
        }

        activeSessions.clear();
        loadingPlayers.clear();
        vaultCache.clear();
        plugin.getLogger().info("All vaults saved.");
    }

    // ── Size calculation ──────────────────────────────────────────────────────

    /**
     * Determines the vault size for a player based on:
     * 1. ecvault.admin.bypass → max size from config
     * 2. configured permission sizes (highest granted wins)
     * 3. scan AVAILABLE_SIZES for ecvault.size.X
     * 4. default size from config
     * All results are capped at the max size.
     */
    public int calculateVaultSize(Player player) {
        // The configured maximum is only floored at 9, never capped at MAX_VAULT_SIZE, and bypass
        // returns it directly.
        int maxSize = config.getMaxSize();
        maxSize = Math.max(maxSize, MIN_VAULT_SIZE);

        if (player.hasPermission("ecvault.admin.bypass")) {
            debug(player.getName() + " has bypass → " + maxSize);
            return maxSize;
        }

        // Check configured permission sizes
        Map<String, Integer> configSizes = config.getPermissionSizes();
        // Configured values of 0 or less are never chosen. Example: sizes 108 and 216 both granted
        // with a maximum of 162 give 216, capped to 162; a granted value of 5 is returned as 5.
        int highest = 0;
        for (Map.Entry<String, Integer> entry : configSizes.entrySet()) {
            if (player.hasPermission(entry.getKey()) && entry.getValue() > highest) {
                highest = entry.getValue();
            }
        }
        if (highest > 0) {
            int capped = Math.min(highest, maxSize);
            debug(player.getName() + " config perm size → " + capped);
            return capped;
        }

        // Fallback: check ecvault.size.X permissions
        for (int size : AVAILABLE_SIZES) {
            if (player.hasPermission(SIZE_PERM_PREFIX + size)) {
                int capped = Math.min(size, maxSize);
                debug(player.getName() + " has " + SIZE_PERM_PREFIX + size + " → " + capped);
                return capped;
            }
        }

        // The default is clamped into the range from 9 to the maximum.
        int def = Math.max(Math.min(config.getDefaultSize(), maxSize), MIN_VAULT_SIZE);
        debug(player.getName() + " default size → " + def);
        return def;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void playSound(Player player, String key) {
        // Any exception from the config sound lookup or playSound is dropped, so a bad sound entry
        // cannot interrupt opening or closing.
        if (!config.isSoundEnabled(key))
            return;
        try {
            player.playSound(
                    player.getLocation(),
                    config.getSound(key),
                    config.getSoundVolume(key),
                    config.getSoundPitch(key));
        } catch (Exception ignored) {
        }
    }

    private void debug(String msg) {
        if (config.isDebugEnabled())
            plugin.getLogger().info("[Debug-VM] " + msg);
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public VaultSession getSession(Player player) {
        return activeSessions.get(player.getUniqueId());
    }

    public VaultSession getSession(UUID uuid) {
        return activeSessions.get(uuid);
    }

    public boolean hasActiveSession(Player player) {
        return activeSessions.containsKey(player.getUniqueId());
    }

    public VaultData getCachedData(String identifier) {
        return vaultCache.get(identifier);
    }

    public int getActiveSessionCount() {
        return activeSessions.size();
    }

    public int getCacheSize() {
        return vaultCache.size();
    }

    public VaultGUI getVaultGUI() {
        return vaultGUI;
    }

    public StorageManager getStorage() {
        return storage;
    }

    public boolean isCached(String id) {
        return vaultCache.containsKey(id);
    }

    public void clearCache() {
        vaultCache.clear();
        debug("Cache cleared");
    }

    public Set<UUID> getActiveSessionIds() {
        // A copy, so callers can iterate it while sessions change.
        return new HashSet<>(activeSessions.keySet());
    }

    public int[] getAvailableSizes() {
        // A clone, so callers cannot change the size table.
        return AVAILABLE_SIZES.clone();
    }
}
