/*
 * Main class of a Bukkit plugin that serves per-player vault inventories through ender chests, a
 * command and admin GUIs. onEnable builds everything in a fixed order: config, then the storage
 * backend named in that config, then a one-off YAML migration, then the managers and GUIs,
 * listeners and commands, and finally the rollback manager's scheduled task. Each component
 * receives the ones built before it, so the order cannot be changed freely. A failure while
 * loading config or storage disables the plugin. onDisable stops the task, saves vaults and closes
 * storage, then clears every field, including the static instance that getInstance exposes.
 */
package com.lanrono;

import com.lanrono.command.EnderChestCommand;
import com.lanrono.config.ConfigManager;
import com.lanrono.listener.EnderChestInteractListener;
import com.lanrono.listener.VaultInventoryListener;
import com.lanrono.storage.StorageManager;
import com.lanrono.storage.StorageType;
import com.lanrono.storage.YamlVaultMigrator;
import com.lanrono.storage.impl.MySQLStorageManager;
import com.lanrono.storage.impl.PDCStorageManager;
import com.lanrono.storage.impl.SQLiteStorageManager;
import com.lanrono.vault.AdminGUI;
import com.lanrono.vault.RollbackGUI;
import com.lanrono.vault.RollbackManager;
import com.lanrono.vault.VaultManager;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * LanroNo – Main Plugin Class
 *
 * Physical EnderChest vault system.
 *
 * Architecture:
 *   ConfigManager      → Config loading & typed access
 *   StorageManager     → Storage backend (PDC / SQLite / MySQL)
 *   VaultManager       → Per-player vault inventories & persistence
 *   RollbackManager    → Snapshots & scheduled backups
 *   AdminGUI           → Audit viewer & quick restore
 *   RollbackGUI        → Full rollback panel
 *   Listeners          → Block/inventory event handlers
 *   Command            → /ec, /enderchest, /ecv
 *   YamlVaultMigrator  → Migration of legacy YAML vault data
 */
public final class LanroNo extends JavaPlugin {

    // ── Singleton ────────────────────────────────────────────────
    private static LanroNo instance;

    // ── Core Components ──────────────────────────────────────────
    private ConfigManager     configManager;
    /**
     * Backend chosen in initializeStorage from the configured type; the migrator, VaultManager and
     * RollbackManager all receive this one object.
     */
    private StorageManager    storageManager;
    private VaultManager      vaultManager;
    private RollbackManager   rollbackManager;

    // ── GUIs ─────────────────────────────────────────────────────
    private AdminGUI   adminGUI;
    private RollbackGUI rollbackGUI;

    // ── Listeners & Command ──────────────────────────────────────
    private EnderChestInteractListener interactListener;
    private VaultInventoryListener     inventoryListener;
    private EnderChestCommand          commandExecutor;

    // ── State ────────────────────────────────────────────────────
    private boolean fullyEnabled = false;

    // ════════════════════════════════════════════════════════════
    // Static access
    // ════════════════════════════════════════════════════════════

    /**
     * Returns the plugin singleton instance, or null while the plugin is disabled.
     */
    public static LanroNo getInstance() {
        // Set as the first step of onEnable and cleared in onDisable's finally block. During
        // startup it is therefore non-null while the component getters may still return null.
        return instance;
    }

    // ════════════════════════════════════════════════════════════
    // Plugin lifecycle
    // ════════════════════════════════════════════════════════════

    @Override
    public void onEnable() {
        // Assigned before any other step, so getInstance already works if a later step fails;
        // onDisable resets it to null.
        instance = this;
        long startTime = System.currentTimeMillis();

        logStartupBanner();

        try {
            // Config must load first because initializeStorage reads the storage type and SQLite
            // file name from configManager.
            if (!initializeConfig()) {
                disableWithError("Failed to initialize configuration!");
                // Returning here skips every later step, so managers, listeners and commands stay
                // null; onDisable's null checks cover that partial state.
                return;
            }

            if (!initializeStorage()) {
                disableWithError("Failed to initialize storage!");
                return;
            }

            // Runs after storage is initialized and before any manager exists. Its errors are
            // caught inside runYamlMigration, so a failed migration does not stop startup.
            runYamlMigration();

            initializeManagers();
            registerListeners();
            registerCommands();

            // Started only after initializeManagers, because rollbackManager is created there.
            rollbackManager.startScheduledTask();

            // Reached only when every step above finished without throwing; isFullyEnabled depends
            // on this flag.
            fullyEnabled = true;
            logSuccessBanner(System.currentTimeMillis() - startTime);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Critical error during plugin initialization!", e);
            // Any exception not caught by the helpers lands here, for example one thrown while
            // building managers or registering listeners, and shuts the plugin down.
            disableWithError("Unexpected error during startup!");
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("========================================");
        getLogger().info(" LanroNo - Shutting down...");
        getLogger().info("========================================");

        try {
            // Each component is null-checked because shutdown can follow a startup that stopped
            // partway.
            if (rollbackManager != null) {
                rollbackManager.stopScheduledTask();
            }

            if (vaultManager != null) {
                getLogger().info("Saving all open vaults...");
                // Vaults are saved before storage is closed, since VaultManager was built on
                // storageManager.
                vaultManager.saveAllAndClose();
                getLogger().info("All vaults saved.");
            }

            if (storageManager != null) {
                storageManager.close();
                getLogger().info("Storage connection closed.");
            }

        } catch (Exception e) {
            // An exception in one step skips the steps after it in the try block; the finally
            // block still runs.
            getLogger().log(Level.SEVERE, "Error during plugin shutdown!", e);
        } finally {
            // Clearing every reference means a later onEnable rebuilds everything from scratch,
            // and getInstance returns null while disabled.
            instance       = null;
            fullyEnabled   = false;
            configManager  = null;
            storageManager = null;
            vaultManager   = null;
            rollbackManager = null;
            adminGUI       = null;
            rollbackGUI    = null;
            interactListener = null;
            inventoryListener = null;
            commandExecutor   = null;
        }
    }

    // ════════════════════════════════════════════════════════════
    // Initialization helpers
    // ════════════════════════════════════════════════════════════

    private boolean initializeConfig() {
        try {
            // The data folder must exist before saveDefaultConfig writes into it and before a
            // SQLite file is placed there.
            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }
            // Bukkit writes the bundled config.yml only when no file exists yet, so user edits are
            // kept.
            saveDefaultConfig();
            configManager = new ConfigManager(this);
            configManager.loadConfig();
            getLogger().info("Configuration loaded successfully.");
            return true;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to load configuration!", e);
            return false;
        }
    }

    private boolean initializeStorage() {
        try {
            StorageType type = configManager.getStorageType();
            // StorageType is an enum, so the switch below maps each constant to one backend class.
            getLogger().info("Initializing storage backend: " + type.name());

            switch (type) {
                case PDC -> storageManager = new PDCStorageManager(this, configManager);

                case SQLITE -> {
                    String fn = configManager.getSQLiteFileName();
                    // A null or empty configured name falls back to vaults.db inside the data
                    // folder.
                    if (fn == null || fn.isEmpty()) fn = "vaults.db";
                    storageManager = new SQLiteStorageManager(this, configManager, new File(getDataFolder(), fn));
                }

                case MYSQL -> storageManager = new MySQLStorageManager(this, configManager);

                // Covers any StorageType constant without its own case and uses SQLite with the
                // default file name.
                default -> {
                    getLogger().warning("Unknown storage type – defaulting to SQLite.");
                    storageManager = new SQLiteStorageManager(this, configManager, new File(getDataFolder(), "vaults.db"));
                }
            }

            // Called once for whichever backend was picked; any exception from the constructor or
            // from initialize makes this method return false.
            storageManager.initialize();
            getLogger().info("Storage backend initialized successfully.");
            return true;

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize storage backend!", e);
            return false;
        }
    }

    private void runYamlMigration() {
        try {
            // The migrator writes into the backend that was just initialized, so migrated data
            // ends up in the configured storage.
            new YamlVaultMigrator(this, storageManager).migrate();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during YAML vault migration – existing data is safe.", e);
        }
    }

    private void initializeManagers() {
        // Construction order matters: RollbackManager takes vaultManager, and RollbackGUI takes
        // both rollbackManager and adminGUI.
        vaultManager    = new VaultManager(this, configManager, storageManager);
        rollbackManager = new RollbackManager(this, configManager, storageManager, vaultManager);

        // AdminGUI: audit viewer
        adminGUI = new AdminGUI(this, configManager, vaultManager);

        // RollbackGUI: full rollback panel
        rollbackGUI = new RollbackGUI(this, configManager, rollbackManager, adminGUI);

        getLogger().info("Managers and GUIs initialized.");
    }

    private void registerListeners() {
        interactListener  = new EnderChestInteractListener(this, vaultManager);
        // Both listeners share the same VaultManager instance.
        getServer().getPluginManager().registerEvents(interactListener, this);

        inventoryListener = new VaultInventoryListener(this, vaultManager);
        getServer().getPluginManager().registerEvents(inventoryListener, this);

        getLogger().info("Event listeners registered.");
    }

    private void registerCommands() {
        commandExecutor = new EnderChestCommand(this, configManager, vaultManager);
        // All three command names share one executor that also serves tab completion.
        String[] cmds = {"ec", "enderchest", "ecv"};
        for (String cmd : cmds) {
            PluginCommand pc = getCommand(cmd);
            // getCommand returns null for a name not declared in plugin.yml, and such a name is
            // skipped without a warning.
            if (pc != null) {
                pc.setExecutor(commandExecutor);
                pc.setTabCompleter(commandExecutor);
            }
        }
        // Logged even when a name was skipped above.
        getLogger().info("Commands registered: /ec, /enderchest, /ecv");
    }

    // ════════════════════════════════════════════════════════════
    // Reload
    // ════════════════════════════════════════════════════════════

    /**
     * Gracefully reloads the plugin configuration without full restart.
     * @return true if the reload succeeded
     */
    public boolean reload() {
        // Only configuration values are refreshed; storageManager, the managers and the listeners
        // are not rebuilt. A changed storage type therefore takes effect only after a full
        // restart.
        try {
            getLogger().info("Reloading LanroNo...");

            // Open vaults are saved and closed, and the scheduled task is stopped, before any
            // config value changes.
            if (vaultManager    != null) vaultManager.saveAllAndClose();
            if (rollbackManager != null) rollbackManager.stopScheduledTask();

            // reloadConfig re-reads config.yml from disk into Bukkit's config object, and
            // loadConfig then refreshes configManager from it.
            reloadConfig();
            configManager.loadConfig();

            // The task is restarted only after the new values are loaded.
            if (rollbackManager != null) rollbackManager.startScheduledTask();

            getLogger().info("Configuration reloaded successfully.");
            return true;

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to reload configuration!", e);
            // On failure the task is started again, so it is not left stopped after a failed
            // reload.
            if (rollbackManager != null) rollbackManager.startScheduledTask();
            return false;
        }
    }

    // ════════════════════════════════════════════════════════════
    // Startup / shutdown banners
    // ════════════════════════════════════════════════════════════

    private void logStartupBanner() {
        getLogger().info("========================================");
        getLogger().info(" LanroNo v" + getDescription().getVersion());
        getLogger().info(" Initializing...");
        getLogger().info("========================================");
    }

    /**
     * ms is the elapsed time measured from the start of onEnable.
     */
    private void logSuccessBanner(long ms) {
        getLogger().info("========================================");
        getLogger().info(" LanroNo enabled successfully!");
        getLogger().info("----------------------------------------");
        getLogger().info(" Storage:      " + configManager.getStorageType().name());
        getLogger().info(" UUID Mode:    " + (configManager.useUUIDs() ? "Yes" : "No"));
        getLogger().info(" Default size: " + configManager.getDefaultSize() + " slots");
        getLogger().info(" Max size:     " + configManager.getMaxSize() + " slots");
        getLogger().info(" Rollback:     every " + configManager.getRollbackIntervalMinutes() + " min, keep " + configManager.getRollbackMaxSnapshots() + " snapshots");
        getLogger().info(" Load time:    " + ms + "ms");
        getLogger().info("========================================");
    }

    private void disableWithError(String msg) {
        // Logs the reason at SEVERE before the plugin manager disables the plugin.
        getLogger().severe(msg);
        getLogger().severe("Disabling plugin...");
        // Disabling from inside onEnable leaves whatever was built to onDisable's null-checked
        // cleanup.
        getServer().getPluginManager().disablePlugin(this);
    }

    // ════════════════════════════════════════════════════════════
    // Debug helpers – log only when debug mode is enabled
    // ════════════════════════════════════════════════════════════

    /** Logs at INFO level when debug mode is on. */
    public void debug(String msg) {
        // configManager is null before config loads and after onDisable, so in those windows
        // nothing is logged.
        if (configManager != null && configManager.isDebugEnabled()) {
            getLogger().info("[Debug] " + msg);
        }
    }

    /** Formatted debug logging. */
    public void debug(String fmt, Object... args) {
        if (configManager != null && configManager.isDebugEnabled()) {
            // Formatting happens only when debug is on, so callers pay no formatting cost
            // otherwise. A format string that does not match its arguments throws here.
            getLogger().info("[Debug] " + String.format(fmt, args));
        }
    }

    /** Debug logging at WARNING level. */
    public void debugWarn(String msg) {
        if (configManager != null && configManager.isDebugEnabled()) {
            // Same check as debug, but logged at WARNING level.
            getLogger().warning("[Debug] " + msg);
        }
    }

    // ════════════════════════════════════════════════════════════
    // Public accessors
    // ════════════════════════════════════════════════════════════

    public ConfigManager    getConfigManager()    { return configManager; }
    /**
     * Like the other getters, these return null before onEnable builds the component and after
     * onDisable clears it.
     */
    public StorageManager   getStorageManager()   { return storageManager; }
    public VaultManager     getVaultManager()     { return vaultManager; }
    public RollbackManager  getRollbackManager()  { return rollbackManager; }
    public AdminGUI         getAdminGUI()         { return adminGUI; }
    public RollbackGUI      getRollbackGUI()      { return rollbackGUI; }
    public EnderChestCommand getCommandExecutor() { return commandExecutor; }

    /** Returns true after onEnable() has completed without error. */
    public boolean isFullyEnabled()  { return fullyEnabled && instance != null; }

    /** Convenience: plugin version string from plugin.yml. */
    public String getVersion()       { return getDescription().getVersion(); }
}
