/*
 * Renders one page of a vault's item array into a Bukkit inventory and, when the session spans
 * several pages, fills the bottom row with previous, page-info and next buttons and gray filler
 * panes. buildInventory copies items by offsetting each array index by the session's page start,
 * and toGlobalIndex reverses that mapping for a clicked slot, returning -1 for the nav row. Nav
 * button materials are read from config strings and fall back to arrow or paper when a string is
 * blank or not a Material name.
 */
package com.lanrono.vault;

import com.lanrono.config.ConfigManager;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * VaultGUI — handles rendering the vault inventory and the pagination nav row.
 *
 * Bottom row (slots 45-53):
 *   45        → Prev page
 *   46 – 48   → gray filler pane (display only)
 *   49        → Page indicator (paper by default)
 *   50 – 52   → gray filler pane (display only)
 *   53        → Next page
 */
public class VaultGUI {

    /**
     * Fixed positions in the 54-slot paginated layout; the nav row is the range SLOT_PREV through
     * SLOT_NEXT.
     */
    public static final int SLOT_PREV      = 45;
    public static final int SLOT_PAGE_INFO = 49;
    public static final int SLOT_NEXT      = 53;

    private final ConfigManager config;

    public VaultGUI(ConfigManager config) {
        this.config = config;
    }

    /**
     * Builds (and returns) the Bukkit Inventory for the given session,
     * pre-populated with the items from allItems for the current page.
     *
     * @param session  the vault session (tracks current page)
     * @param allItems the FULL vault ItemStack[] (all slots)
     * @param title    the title component to use
     * @return configured Inventory
     */
    public Inventory buildInventory(VaultSession session, ItemStack[] allItems, Component title) {
        int invSize = session.getInventorySize();
        // The session is passed as the InventoryHolder, so getHolder() on this inventory returns
        // the session that built it.
        Inventory inv = Bukkit.createInventory(session, invSize, title);

        int start = session.getPageStartIndex();
        int end   = session.getPageEndIndex();

        // Walks the global indices of the current page and puts each at slot i - start; on the
        // second page of a 100-slot vault, start is 45 and end is 90, so index 50 lands in slot 5.
        // Indices past the array's end and null entries leave the slot empty, and clones keep GUI
        // edits out of the source array.
        for (int i = start; i < end; i++) {
            int slot = i - start;
            if (i < allItems.length && allItems[i] != null) {
                inv.setItem(slot, allItems[i].clone());
            }
        }

        // Vaults of 45 slots or fewer get an inventory of exactly their size and no nav row.
        if (session.isPaginated()) {
            fillNavBar(inv, session);
        }

        return inv;
    }

    // ── Nav bar ───────────────────────────────────────────────────────────────

    private void fillNavBar(Inventory inv, VaultSession session) {
        // The page index is zero-based, so it is shifted by one for display; the total is already
        // a count.
        int currentDisplay = session.getCurrentPage() + 1;
        int totalDisplay   = session.getTotalPages();

        // On the first page the previous slot shows a filler instead of a button; the next slot
        // does the same on the last page.
        if (session.hasPrevPage()) {
            inv.setItem(SLOT_PREV, buildStaticItem(
                    getPrevMaterial(),
                    config.parsePrevPageName(),
                    List.of(Component.text("Click to go to previous page")
                            .color(NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false))
            ));
        } else {
            inv.setItem(SLOT_PREV, buildStaticFiller());
        }

        inv.setItem(SLOT_PAGE_INFO, buildStaticItem(
                getPageInfoMaterial(),
                config.parsePageInfo(currentDisplay, totalDisplay),
                List.of(
                        Component.text("Total slots: " + session.getTotalSlots())
                                .color(NamedTextColor.GRAY)
                                .decoration(TextDecoration.ITALIC, false),
                        Component.text("Slots this page: " + session.getSlotsOnCurrentPage())
                                .color(NamedTextColor.GRAY)
                                .decoration(TextDecoration.ITALIC, false)
                )
        ));

        if (session.hasNextPage()) {
            inv.setItem(SLOT_NEXT, buildStaticItem(
                    getNextMaterial(),
                    config.parseNextPageName(),
                    List.of(Component.text("Click to go to next page")
                            .color(NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false))
            ));
        } else {
            inv.setItem(SLOT_NEXT, buildStaticFiller());
        }

        // Fill remaining nav row slots with gray filler panes
        for (int slot = SLOT_PREV; slot <= SLOT_NEXT; slot++) {
            if (slot != SLOT_PREV && slot != SLOT_PAGE_INFO && slot != SLOT_NEXT) {
                inv.setItem(slot, buildStaticFiller());
            }
        }
    }

    // ── Item builders ─────────────────────────────────────────────────────────

    public static ItemStack buildStaticItem(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta  = item.getItemMeta();
        if (meta != null) {
            // Italic is switched off because custom item names render italic by default.
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            // Empty or null lore leaves the item's lore unset.
            if (lore != null && !lore.isEmpty()) meta.lore(lore);
            meta.addItemFlags(
                    ItemFlag.HIDE_ATTRIBUTES,
                    ItemFlag.HIDE_ENCHANTS,
                    ItemFlag.HIDE_UNBREAKABLE,
                    ItemFlag.HIDE_ADDITIONAL_TOOLTIP
            );
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A single-space name keeps the pane's tooltip blank.
     */
    public static ItemStack buildStaticFiller() {
        return buildStaticItem(
                Material.GRAY_STAINED_GLASS_PANE,
                Component.text(" ").decoration(TextDecoration.ITALIC, false),
                null
        );
    }

    // ── Slot helpers ──────────────────────────────────────────────────────────

    public boolean isNavSlot(int slot, VaultSession session) {
        if (!session.isPaginated()) return false;
        // Any slot number of 45 or more counts as nav, not only 45–53; unpaginated sessions have
        // no nav slots at all.
        return slot >= SLOT_PREV;
    }

    /** Maps a GUI slot (0-53) to a global vault item index */
    public int toGlobalIndex(int invSlot, VaultSession session) {
        if (isNavSlot(invSlot, session)) return -1;
        // Example: with the session on the second page (index 1), slot 10 maps to index 55; on an
        // unpaginated vault the offset is 0, and the slot is not checked against the vault size.
        return session.getPageStartIndex() + invSlot;
    }

    // ── Material config readers ───────────────────────────────────────────────

    private Material getPrevMaterial() { return parseMaterial(config.getPrevPageMaterial(), Material.ARROW); }
    private Material getNextMaterial() { return parseMaterial(config.getNextPageMaterial(), Material.ARROW); }
    private Material getPageInfoMaterial() { return parseMaterial(config.getPageInfoMaterial(), Material.PAPER); }

    /**
     * Upper-cases and trims, so " arrow" resolves to ARROW; unknown names fall back instead of
     * throwing.
     */
    private Material parseMaterial(String name, Material fallback) {
        if (name == null || name.isBlank()) return fallback;
        try { return Material.valueOf(name.toUpperCase().trim()); }
        catch (IllegalArgumentException e) { return fallback; }
    }
}
