/*
 * Routes every /ec invocation from players and the console to one sub-command handler, and
 * supplies permission-aware tab completion for the same words. Players with no argument open their
 * own vault; a first argument that is not a known keyword is treated as a player name for admins.
 * Opening another player's vault or rollback history first tries an exact online match, then falls
 * back to an offline lookup only when storage supports offline access. In UUID mode that lookup
 * also requires the player to have joined before. Every handler returns true, so the server never
 * prints the registered usage string.
 */
package com.lanrono.command;

import com.lanrono.LanroNo;
import com.lanrono.config.ConfigManager;
import com.lanrono.vault.AdminGUI;
import com.lanrono.vault.RollbackGUI;
import com.lanrono.vault.VaultManager;
import com.lanrono.vault.VaultSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main command handler for /ec.
 *
 * Sub-commands
 * ────────────
 * /ec                          – open own vault
 * /ec open <player>            – open another player's vault (admin)
 * /ec admin                    – open the admin GUI (admin)
 * /ec rollback <player>        – open rollback history GUI (admin.rollback)
 * /ec reload                   – reload configuration (admin.reload)
 * /ec info                     – plugin statistics (admin)
 * /ec help                     – usage help
 */
public class EnderChestCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin is kept for storage, reload, scheduler, logger and version access; the other
     * fields are shortcuts into it.
     */
    private final LanroNo plugin;
    private final ConfigManager   config;
    private final VaultManager    vaultManager;
    /**
     * Both GUI handlers are read from the plugin once in the constructor, so the plugin must
     * already hold them when this command is built; a later swap on the plugin is not seen here.
     */
    private final AdminGUI        adminGUI;
    private final RollbackGUI     rollbackGUI;

    // ── Permission constants ───────────────────────────────────────────────

    private static final String PERM_USE        = "ecvault.use";
    /**
     * The base admin node also grants each narrower admin action checked below, except that info
     * and admin require this node itself.
     */
    private static final String PERM_ADMIN      = "ecvault.admin";
    private static final String PERM_OPEN       = "ecvault.admin.open";
    private static final String PERM_RELOAD     = "ecvault.admin.reload";
    private static final String PERM_ROLLBACK   = "ecvault.admin.rollback";

    // ── Sub-command keywords ───────────────────────────────────────────────

    private static final String CMD_OPEN     = "open";
    private static final String CMD_ADMIN    = "admin";
    private static final String CMD_ROLLBACK = "rollback";
    private static final String CMD_RELOAD   = "reload";
    private static final String CMD_INFO     = "info";
    private static final String CMD_HELP     = "help";

    // ── Constructor ────────────────────────────────────────────────────────

    public EnderChestCommand(LanroNo plugin, ConfigManager config, VaultManager vaultManager) {
        this.plugin       = plugin;
        this.config       = config;
        this.vaultManager = vaultManager;
        this.adminGUI     = plugin.getAdminGUI();
        this.rollbackGUI  = plugin.getRollbackGUI();
    }

    // ── onCommand ──────────────────────────────────────────────────────────

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {

        // Console has limited functionality
        if (!(sender instanceof Player player)) {
            return handleConsole(sender, args);
        }

        // No arguments → open own vault
        if (args.length == 0) {
            return cmdOpenSelf(player);
        }

        // Lowercasing makes keywords case-insensitive, so "/ec OPEN Steve" behaves like "/ec open
        // Steve".
        String sub = args[0].toLowerCase();

        return switch (sub) {
            case CMD_OPEN     -> cmdOpenOther(player, args);
            case CMD_ADMIN    -> cmdAdmin(player);
            case CMD_ROLLBACK -> cmdRollback(player, args);
            case CMD_RELOAD   -> cmdReload(player);
            case CMD_INFO     -> cmdInfo(player);
            case CMD_HELP     -> cmdHelp(player);
            // Keywords win over names: a player literally named "admin" or "info" can only be
            // reached with /ec open <name>.
            default           -> cmdOpenOtherShorthand(player, args);   // /ec <player>
        };
    }

    // ── Console commands ───────────────────────────────────────────────────

    private boolean handleConsole(CommandSender sender, String[] args) {
        // Console with no arguments cannot open a vault, since vaults open for a Player, so it
        // only gets a hint.
        if (args.length == 0) {
            sender.sendMessage("§cOnly players can open vaults. Use /ec reload or /ec info.");
            return true;
        }
        return switch (args[0].toLowerCase()) {
            case CMD_RELOAD -> cmdReload(sender);
            case CMD_INFO   -> cmdInfo(sender);
            default -> {
                sender.sendMessage("§cConsole usage: /ec reload | /ec info");
                yield true;
            }
        };
    }

    // ── /ec (open own vault) ───────────────────────────────────────────────

    private boolean cmdOpenSelf(Player player) {
        if (!player.hasPermission(PERM_USE)) {
            player.sendMessage(config.parseMessage("no-permission"));
            return true;
        }
        vaultManager.openVault(player);
        return true;
    }

    // ── /ec open <player> ──────────────────────────────────────────────────

    private boolean cmdOpenOther(Player player, String[] args) {
        // Either the base admin node or the dedicated open node is enough here.
        if (!hasAdminOrOpen(player)) {
            player.sendMessage(config.parseMessage("no-permission"));
            return true;
        }

        // Only the second argument is used as the target; any further words are ignored.
        if (args.length < 2) {
            player.sendMessage(Component.text("§cUsage: /ec open <player>"));
            return true;
        }

        resolveAndOpen(player, args[1]);
        return true;
    }

    /** Shorthand:  /ec <player>  →  same as /ec open <player> for admins */
    private boolean cmdOpenOtherShorthand(Player player, String[] args) {
        // Non-admins who type an unknown word get the configured usage message rather than a
        // no-permission message.
        if (hasAdminOrOpen(player)) {
            resolveAndOpen(player, args[0]);
        } else {
            player.sendMessage(config.parseMessage("usage"));
        }
        return true;
    }

    // ── /ec admin ──────────────────────────────────────────────────────────

    private boolean cmdAdmin(Player player) {
        // Only the base admin node opens the admin GUI; the narrower open node does not.
        if (!player.hasPermission(PERM_ADMIN)) {
            player.sendMessage(config.parseMessage("no-permission"));
            return true;
        }
        adminGUI.openAdminGUI(player);
        return true;
    }

    // ── /ec rollback <player> ─────────────────────────────────────────────

    private boolean cmdRollback(Player player, String[] args) {
        if (!hasRollbackPermission(player)) {
            player.sendMessage(config.parseMessage("no-permission"));
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(Component.text("§cUsage: §f/ec rollback <player>")
                    .color(NamedTextColor.RED));
            return true;
        }

        String targetName = args[1];

        // ── Online player ─────────────────────────────────────────────────
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null) {
            openRollbackGUI(player, online);
            return true;
        }

        // ── Offline player ────────────────────────────────────────────────
        if (!plugin.getStorageManager().supportsOfflineAccess()) {
            player.sendMessage(config.parseMessage("pdc-offline-warning"));
            return true;
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);

        // In UUID mode a name that never joined is rejected; in name mode the offline player is
        // passed on unchecked.
        if (config.useUUIDs() && !offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            player.sendMessage(config.parseMessage("player-not-found",
                    Map.of("player", targetName)));
            return true;
        }

        openRollbackGUI(player, offlinePlayer);
        return true;
    }

    private void openRollbackGUI(Player admin, OfflinePlayer target) {
        // getName can be null for an offline player that the server has no name for, so "Unknown"
        // is shown instead.
        String displayName = target.getName() != null ? target.getName() : "Unknown";
        admin.sendMessage(Component.text("§7Loading rollback history for §f" + displayName + "§7…"));
        // The GUI open is deferred by one tick, so the loading message reaches the admin before
        // the rollback GUI is opened.
        plugin.getServer().getScheduler().runTaskLater(plugin, () ->
                rollbackGUI.openRollbackGUI(admin, target), 1L);
    }

    // ── /ec reload ────────────────────────────────────────────────────────

    private boolean cmdReload(CommandSender sender) {
        // Reload is allowed with either the reload node or the base admin node, for console and
        // players alike.
        if (!sender.hasPermission(PERM_RELOAD) && !sender.hasPermission(PERM_ADMIN)) {
            sendNoPermission(sender);
            return true;
        }

        try {
            // A false result and a thrown exception are reported separately; only the exception is
            // also written to the server log at severe level.
            boolean ok = plugin.reload();
            if (ok) {
                // Players get the configurable success message; console gets a fixed legacy-coded
                // string.
                if (sender instanceof Player p) {
                    p.sendMessage(config.parseMessage("reload-success"));
                } else {
                    sender.sendMessage("§aLanroNo reloaded successfully.");
                }
            } else {
                sender.sendMessage("§cReload failed – check console for errors.");
            }
        } catch (Exception e) {
            sender.sendMessage("§cError during reload: " + e.getMessage());
            plugin.getLogger().severe("Reload error: " + e.getMessage());
        }
        return true;
    }

    // ── /ec info ──────────────────────────────────────────────────────────

    private boolean cmdInfo(CommandSender sender) {
        // Info needs the base admin node; the reload node alone is not enough.
        if (!sender.hasPermission(PERM_ADMIN)) {
            sendNoPermission(sender);
            return true;
        }

        sender.sendMessage("§5§l══════════ LanroNo ══════════");
        // getDescription reads the version from the plugin's descriptor.
        sender.sendMessage("§7Version       §f" + plugin.getDescription().getVersion());
        sender.sendMessage("§5§l────────────────────────────────────");
        sender.sendMessage("§7Storage       §f" + config.getStorageType().name());
        sender.sendMessage("§7UUID mode     §f" + (config.useUUIDs() ? "Yes (UUID)" : "No (Name)"));
        sender.sendMessage("§7Default size  §f" + config.getDefaultSize() + " slots");
        sender.sendMessage("§7Max size      §f" + config.getMaxSize()     + " slots");
        sender.sendMessage("§5§l────────────────────────────────────");
        // Session and cache counts come from the vault manager's live state at the moment of the
        // command.
        sender.sendMessage("§7Active sessions §f" + vaultManager.getActiveSessionCount());
        sender.sendMessage("§7Cached vaults   §f" + vaultManager.getCacheSize());
        sender.sendMessage("§5§l────────────────────────────────────");
        sender.sendMessage("§7Override EC    §f" + config.overrideVanillaEnderChest());
        sender.sendMessage("§7Open from hand §f" + config.openFromHand());
        sender.sendMessage("§7Save on change §f" + config.saveOnChange());
        sender.sendMessage("§7Debug mode     §f" + config.isDebugEnabled());
        sender.sendMessage("§5§l────────────────────────────────────");
        sender.sendMessage("§7Rollback interval §f" + config.getRollbackIntervalMinutes() + " min");
        sender.sendMessage("§7Max snapshots     §f" + config.getRollbackMaxSnapshots() + " per player");
        sender.sendMessage("§7Snapshot on login  §f" + config.isRollbackOnLogin());
        sender.sendMessage("§7Snapshot on logout §f" + config.isRollbackOnLogout());
        sender.sendMessage("§5§l════════════════════════════════════");
        return true;
    }

    // ── /ec help ─────────────────────────────────────────────────────────

    private boolean cmdHelp(Player player) {
        player.sendMessage(Component.text("══════ LanroNo Help ══════")
                .color(NamedTextColor.DARK_PURPLE).decoration(TextDecoration.BOLD, true));
        player.sendMessage(Component.empty());

        // These two lines are shown to everyone, even without the use permission.
        sendHelpLine(player, "/ec",                "Open your Ender Vault");
        sendHelpLine(player, "/ec help",           "Show this help message");

        // Each admin section is gated by the same check its command uses, so help lists only what
        // the player may run.
        if (hasAdminOrOpen(player)) {
            player.sendMessage(Component.empty());
            player.sendMessage(Component.text("Admin Commands")
                    .color(NamedTextColor.RED).decoration(TextDecoration.BOLD, true));
            sendHelpLine(player, "/ec open <player>", "Open another player's vault");
            sendHelpLine(player, "/ec <player>",      "Shorthand for above");
        }

        if (player.hasPermission(PERM_ADMIN)) {
            sendHelpLine(player, "/ec admin",         "Open admin player-list GUI");
            sendHelpLine(player, "/ec info",          "Show plugin statistics");
        }

        if (hasRollbackPermission(player)) {
            sendHelpLine(player, "/ec rollback <player>", "Open rollback history GUI for a player");
        }

        if (player.hasPermission(PERM_RELOAD) || player.hasPermission(PERM_ADMIN)) {
            sendHelpLine(player, "/ec reload",        "Reload configuration");
        }

        player.sendMessage(Component.empty());

        // Show vault size info
        int size = vaultManager.calculateVaultSize(player);
        int pages = VaultSession.calculateTotalPages(size);
        player.sendMessage(Component.text("Your vault: ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(size + " slots").color(NamedTextColor.AQUA))
                .append(Component.text(" (" + (size / 9) + " rows, " + pages + " page" +
                        (pages > 1 ? "s" : "") + ")").color(NamedTextColor.GRAY)));

        player.sendMessage(Component.text("══════════════════════════════════")
                .color(NamedTextColor.DARK_PURPLE).decoration(TextDecoration.BOLD, true));
        return true;
    }

    // ── Shared helpers ────────────────────────────────────────────────────

    /**
     * Resolves a player name and opens their vault.
     */
    private void resolveAndOpen(Player viewer, String targetName) {
        // Try online player first
        Player online = Bukkit.getPlayerExact(targetName);
        // The online path passes the live Player and its exact name; only the offline path sends
        // the loading message.
        if (online != null && online.isOnline()) {
            vaultManager.openVault(viewer, online, online.getName());
            return;
        }

        // Offline player – requires storage with offline access
        if (!plugin.getStorageManager().supportsOfflineAccess()) {
            viewer.sendMessage(config.parseMessage("pdc-offline-warning"));
            return;
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
        String identifier;
        String displayName = targetName;

        // UUID mode keys storage by UUID string and prefers the server's stored name for display,
        // falling back to the typed name.
        if (config.useUUIDs()) {
            if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
                viewer.sendMessage(config.parseMessage("player-not-found",
                        Map.of("player", targetName)));
                return;
            }
            identifier  = offlinePlayer.getUniqueId().toString();
            displayName = offlinePlayer.getName() != null ? offlinePlayer.getName() : targetName;
        } else {
            // Name mode keys storage by the lowercased typed name, so "Steve" and "STEVE" both map
            // to "steve", while the typed spelling is kept for display.
            identifier = targetName.toLowerCase();
        }

        viewer.sendMessage(config.parseMessage("loading-vault"));
        // openVaultByIdentifier receives only the storage key and a display name, not a player
        // object.
        vaultManager.openVaultByIdentifier(viewer, identifier, displayName);
    }

    // ── TabCompleter ──────────────────────────────────────────────────────

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                       @NotNull String alias, @NotNull String[] args) {
        // Console is offered reload and info whatever its permissions, matching the only two words
        // handleConsole accepts.
        if (!(sender instanceof Player player)) {
            if (args.length == 1)
                return filter(Arrays.asList(CMD_RELOAD, CMD_INFO), args[0]);
            return List.of();
        }

        if (args.length == 1) {
            List<String> opts = new ArrayList<>();
            // Help is always offered, matching cmdHelp, which has no permission check.
            opts.add(CMD_HELP);
            if (hasAdminOrOpen(player))            opts.add(CMD_OPEN);
            if (player.hasPermission(PERM_ADMIN))  opts.add(CMD_ADMIN);
            if (hasRollbackPermission(player))     opts.add(CMD_ROLLBACK);
            if (player.hasPermission(PERM_ADMIN) || player.hasPermission(PERM_RELOAD))
                opts.add(CMD_RELOAD);
            if (player.hasPermission(PERM_ADMIN))  opts.add(CMD_INFO);
            // Also offer player names for shorthand
            if (hasAdminOrOpen(player)) {
                Bukkit.getOnlinePlayers().stream()
                        .filter(p -> !p.equals(player))
                        .map(Player::getName)
                        .forEach(opts::add);
            }
            return filter(opts, args[0]);
        }

        // Second-argument completion is given only for open and rollback, and only when the player
        // may run them; everything else returns an empty list.
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals(CMD_OPEN) && hasAdminOrOpen(player)) {
                return filter(onlinePlayerNames(player), args[1]);
            }
            if (sub.equals(CMD_ROLLBACK) && hasRollbackPermission(player)) {
                return filter(onlinePlayerNames(player), args[1]);
            }
        }

        return List.of();
    }

    // ── Util ──────────────────────────────────────────────────────────────

    private boolean hasRollbackPermission(Player player) {
        // The wildcard node is checked literally here, in addition to the rollback and base admin
        // nodes.
        return player.hasPermission(PERM_ROLLBACK) || player.hasPermission(PERM_ADMIN)
                || player.hasPermission("ecvault.*");
    }

    private boolean hasAdminOrOpen(Player player) {
        return player.hasPermission(PERM_ADMIN) || player.hasPermission(PERM_OPEN);
    }

    /**
     * The requester is left out, so the list is empty when they are the only player online.
     */
    private List<String> onlinePlayerNames(Player exclude) {
        return Bukkit.getOnlinePlayers().stream()
                .filter(p -> !p.equals(exclude))
                .map(Player::getName)
                .collect(Collectors.toList());
    }

    private void sendNoPermission(CommandSender sender) {
        if (sender instanceof Player p) {
            p.sendMessage(config.parseMessage("no-permission"));
        } else {
            sender.sendMessage("§cNo permission.");
        }
    }

    /**
     * Italic is turned off on both parts so the line renders upright in contexts that default to
     * italics.
     */
    private void sendHelpLine(Player player, String cmd, String desc) {
        player.sendMessage(Component.text(cmd + " ")
                .color(NamedTextColor.YELLOW)
                .decoration(TextDecoration.ITALIC, false)
                .append(Component.text("– " + desc)
                        .color(NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false)));
    }

    private List<String> filter(List<String> list, String prefix) {
        // An empty prefix returns an unsorted copy in insertion order; only a non-empty prefix
        // yields a sorted result.
        if (prefix == null || prefix.isEmpty()) return new ArrayList<>(list);
        // Matching ignores case on both sides: prefix "Re" becomes "re", which matches "reload"
        // but not "rollback".
        String lp = prefix.toLowerCase();
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(lp))
                .sorted()
                .collect(Collectors.toList());
    }
}
