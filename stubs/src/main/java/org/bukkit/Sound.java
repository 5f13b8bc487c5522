// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit;

public enum Sound {
    BLOCK_ENDER_CHEST_OPEN, BLOCK_ENDER_CHEST_CLOSE, ITEM_BOOK_PAGE_TURN, ENTITY_VILLAGER_NO, ENTITY_EXPERIENCE_ORB_PICKUP
}
