/*
 * Intercepts right-clicks that would open an ender chest, on an ender chest block or into the air
 * with one in hand. When the config switch for that case is on, it cancels the vanilla action and,
 * after a permission check, opens the player's vault through VaultManager. The config manager is
 * looked up on each event, not kept in a field.
 */
package com.lanrono.listener;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.vault.VaultManager;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Opens the Ender Vault instead of the vanilla ender chest:
 *   - right-clicking an ender chest block   (behavior.override-vanilla-enderchest)
 *   - right-clicking with an ender chest in hand (behavior.open-from-hand)
 * With an option off, the vanilla action goes ahead untouched.
 */
public class EnderChestInteractListener implements Listener {

    private static final String PERM_USE = "ecvault.use";

    private final LanroNo plugin;
    private final VaultManager vaultManager;

    public EnderChestInteractListener(LanroNo plugin, VaultManager vaultManager) {
        this.plugin       = plugin;
        this.vaultManager = vaultManager;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        ConfigManager config = plugin.getConfigManager();
        Block block   = event.getClickedBlock();
        ItemStack item = event.getItem();

        boolean chestBlock = event.getAction() == Action.RIGHT_CLICK_BLOCK
                && block != null && block.getType() == Material.ENDER_CHEST;
        // Only air clicks count here, so right-clicking any block while holding an ender chest is
        // left to the block case or to vanilla.
        boolean chestInHand = event.getAction() == Action.RIGHT_CLICK_AIR
                && item != null && item.getType() == Material.ENDER_CHEST;

        if (!(chestBlock && config.overrideVanillaEnderChest()) && !(chestInHand && config.openFromHand()))
            return;

        // Cancelled before the permission check, so a player without the permission gets neither
        // the vault nor the vanilla chest.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (!player.hasPermission(PERM_USE)) {
            player.sendMessage(config.parseMessage("no-permission"));
            return;
        }
        vaultManager.openVault(player);
    }
}
