/*
 * Reads the plugin's configuration file into typed fields, grouped by section. Each loader fills
 * in defaults for missing keys and replaces invalid values with fallbacks. The getters return the
 * stored values, and text settings are turned into Adventure Components on demand by
 * parseColoredText, which chooses MiniMessage or legacy ampersand parsing for each string.
 * loadConfig must run before the getters are used, since until then most fields hold null or zero
 * and the maps are empty. Each loadConfig call clears and refills the size, sound and message
 * maps, so a reload never keeps entries that were removed from the file.
 */
package com.lanrono.config;

import com.lanrono.LanroNo;
import com.lanrono.storage.StorageType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * ConfigManager - Handles all configuration loading and parsing
 * 
 * - Cached MiniMessage instance for text parsing
 * - Cached LegacyComponentSerializer instance
 * - Pre-parsed sound configurations
 * - Cached permission size mappings
 */
public class ConfigManager {
    
    /**
     * Gives access to the plugin's FileConfiguration and to the logger that every warning and
     * debug line goes through.
     */
    private final LanroNo plugin;
    /**
     * Assigned only in loadConfig, so the private loaders must only be called through it.
     */
    private FileConfiguration config;
    
    // Serializer instances are created once and reused
    private final MiniMessage miniMessage;
    private final LegacyComponentSerializer legacySerializer;
    /**
     * Matches an ampersand followed by a hex digit or a format letter k-o or r, in either case.
     * For example, "&5Title" matches, while "<red>Title" does not, which sends it to MiniMessage.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("&[0-9a-fk-orA-FK-OR]");
    
    // Storage Configuration
    private StorageType storageType;
    private boolean useUUIDs;
    
    // Size Configuration
    private int defaultSize;
    private int maxSize;
    /**
     * Maps a permission node to a slot count. Each key is "ecvault.size." followed by the config
     * key, and every value has passed isValidSize.
     */
    private Map<String, Integer> permissionSizes;
    
    // GUI Configuration
    private String guiTitle;
    private String guiTitleOther;
    private String nextPageName;
    private String prevPageName;
    private String pageInfoFormat;
    private String nextPageMaterial;
    private String prevPageMaterial;
    private String pageInfoMaterial;
    private String fillerMaterial;
    
    // Sound Configuration
    private Map<String, SoundConfig> sounds;
    
    // Message Configuration
    private Map<String, String> messages;
    
    // Debug
    private boolean debugEnabled;
    
    // MySQL Configuration
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUsername;
    private String mysqlPassword;
    private String mysqlTablePrefix;
    private boolean mysqlUseSSL;
    private int poolMaxSize;
    private int poolMinIdle;
    /**
     * These long values are read with getLong and passed on unchanged; their defaults are 1800000,
     * 5000 and 600000.
     */
    private long poolMaxLifetime;
    private long poolConnectionTimeout;
    private long poolIdleTimeout;
    
    // SQLite Configuration
    private String sqliteFileName;
    private int sqlitePoolSize;
    
    // Behavior Configuration
    private boolean overrideVanillaEnderChest;
    private boolean openFromHand;
    private boolean saveOnChange;
    /**
     * Read as given with a default of 100; unlike the sizes, it has no range check.
     */
    private int autoSaveDelay;
    private boolean closeOnDamage;
    
    
    // Rollback Configuration
    private long rollbackIntervalMinutes;
    private boolean rollbackOnLogin;
    private boolean rollbackOnLogout;
    private int rollbackMaxSnapshots;
    /**
     * Sound configuration holder
     */
    public static class SoundConfig {
        /**
         * After loadSound, sound is never null, because both invalid-name paths fall back to a
         * concrete constant.
         */
        public final boolean enabled;
        public final Sound sound;
        public final float volume;
        public final float pitch;
        
        public SoundConfig(boolean enabled, Sound sound, float volume, float pitch) {
            this.enabled = enabled;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
        }
    }
    
    /**
     * Builds only the reusable serializers and empty maps. All configuration values stay at their
     * Java defaults until loadConfig is called.
     */
    public ConfigManager(LanroNo plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacyAmpersand();
        this.permissionSizes = new HashMap<>();
        this.sounds = new HashMap<>();
        this.messages = new HashMap<>();
    }
    
    /**
     * Load all configuration values
     */
    public void loadConfig() {
        // Rereads the file from disk before getConfig, so a reload command sees edits made while
        // the server runs.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        
        // One try block covers every loader, so an exception in one logs SEVERE and skips all the
        // loaders after it. Those skipped fields keep their values from the previous load, or zero
        // and null on the first load.
        try {
            // Debug flag first, so the other loaders see the current value
            loadDebugSettings();
            loadStorageSettings();
            loadServerSettings();
            loadSizeSettings();
            loadGuiSettings();
            loadSoundSettings();
            loadMessages();
            loadBehaviorSettings();
            loadRollbackSettings();
            
            plugin.getLogger().info("Configuration loaded successfully.");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error loading configuration!", e);
        }
    }
    
    private void loadStorageSettings() {
        // Upper-casing lets "mysql" or "Sqlite" in the file match the enum constant names.
        String type = config.getString("storage.type", "SQLITE").toUpperCase();
        
        try {
            // Enum valueOf throws IllegalArgumentException for any name that is not a constant,
            // and the catch turns that into the SQLITE fallback.
            this.storageType = StorageType.valueOf(type);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid storage type: " + type + ". Using SQLITE.");
            this.storageType = StorageType.SQLITE;
        }
        
        // SQLite settings
        this.sqliteFileName = config.getString("storage.sqlite.file", "vaults.db");
        // Both the SQLite and the MySQL values are loaded whatever the storage type is, so
        // switching type only needs a reload.
        this.sqlitePoolSize = config.getInt("storage.sqlite.pool-size", 1);
        
        // MySQL settings
        this.mysqlHost = config.getString("storage.mysql.host", "localhost");
        this.mysqlPort = config.getInt("storage.mysql.port", 3306);
        this.mysqlDatabase = config.getString("storage.mysql.database", "lanrono");
        this.mysqlUsername = config.getString("storage.mysql.username", "root");
        // Every MySQL value has a built-in default, so a missing section still yields a complete
        // set of connection settings.
        this.mysqlPassword = config.getString("storage.mysql.password", "password");
        this.mysqlTablePrefix = config.getString("storage.mysql.table-prefix", "ecv_");
        this.mysqlUseSSL = config.getBoolean("storage.mysql.use-ssl", false);
        
        // Pool settings
        this.poolMaxSize = config.getInt("storage.mysql.pool.maximum-pool-size", 10);
        this.poolMinIdle = config.getInt("storage.mysql.pool.minimum-idle", 2);
        this.poolMaxLifetime = config.getLong("storage.mysql.pool.max-lifetime", 1800000L);
        this.poolConnectionTimeout = config.getLong("storage.mysql.pool.connection-timeout", 5000L);
        this.poolIdleTimeout = config.getLong("storage.mysql.pool.idle-timeout", 600000L);
    }
    
    private void loadServerSettings() {
        this.useUUIDs = config.getBoolean("server.use-uuids", true);
    }
    
    private void loadSizeSettings() {
        // The default and maximum sizes are validated separately; nothing here checks that the
        // default is at most the maximum.
        this.defaultSize = config.getInt("sizes.default", 27);
        this.maxSize = config.getInt("sizes.max", 81);
        
        // Validate sizes
        if (!isValidSize(defaultSize)) {
            // An invalid value is logged and then replaced, for example 30 becomes 27.
            plugin.getLogger().warning("Invalid default size: " + defaultSize + ". Using 27.");
            this.defaultSize = 27;
        }
        
        if (!isValidSize(maxSize)) {
            plugin.getLogger().warning("Invalid max size: " + maxSize + ". Using 81.");
            this.maxSize = 81;
        }
        
        // Load permission-based sizes
        permissionSizes.clear();
        // Returns null when the section is missing, which the null check turns into "no custom
        // sizes".
        ConfigurationSection sizesSection = config.getConfigurationSection("sizes.permissions");
        if (sizesSection != null) {
            // getKeys(false) lists only the direct children. For example, "vip: 54" becomes
            // "ecvault.size.vip" mapped to 54, while "vip: 50" is logged and skipped. A
            // non-numeric value reads as 0 and is also rejected.
            for (String key : sizesSection.getKeys(false)) {
                int size = sizesSection.getInt(key);
                if (isValidSize(size)) {
                    permissionSizes.put("ecvault.size." + key, size);
                } else {
                    plugin.getLogger().warning("Invalid size in config: " + key + " = " + size);
                }
            }
        }
        
        // Fall back to default sizes if none were configured
        if (permissionSizes.isEmpty()) {
            // This also runs when a section exists but every entry in it failed validation, so the
            // map is never left empty.
            addDefaultSizes();
        }
        
        // This works because loadDebugSettings has already run in loadConfig by this point.
        if (debugEnabled) {
            plugin.getLogger().info("[Debug] Loaded " + permissionSizes.size() + " vault size permissions.");
        }
    }
    
    private void addDefaultSizes() {
        // The nine built-in tiers run from 9 to 81 slots in steps of 9, each keyed by its own slot
        // count.
        permissionSizes.put("ecvault.size.9", 9);
        permissionSizes.put("ecvault.size.18", 18);
        permissionSizes.put("ecvault.size.27", 27);
        permissionSizes.put("ecvault.size.36", 36);
        permissionSizes.put("ecvault.size.45", 45);
        permissionSizes.put("ecvault.size.54", 54);
        permissionSizes.put("ecvault.size.63", 63);
        permissionSizes.put("ecvault.size.72", 72);
        permissionSizes.put("ecvault.size.81", 81);
    }
    
    private void loadGuiSettings() {
        // Titles and page labels are stored raw and parsed on every getter call, so placeholders
        // can be substituted before parsing.
        this.guiTitle = config.getString("gui.title", "&5&lEnder Vault");
        this.guiTitleOther = config.getString("gui.admin-title", "&c&l{player}'s Vault");
        this.nextPageName = config.getString("gui.pagination.next-page.name", "&e&lNext Page →");
        this.prevPageName = config.getString("gui.pagination.previous-page.name", "&e&l← Previous Page");
        this.pageInfoFormat = config.getString("gui.pagination.page-indicator.name", "&6Page {current} of {total}");
        
        // Material names are kept as plain strings and are not checked against any material list
        // here.
        this.nextPageMaterial = config.getString("gui.pagination.next-page.material", "ARROW");
        this.prevPageMaterial = config.getString("gui.pagination.previous-page.material", "ARROW");
        this.pageInfoMaterial = config.getString("gui.pagination.page-indicator.material", "PAPER");
        this.fillerMaterial = config.getString("gui.pagination.filler.material", "GRAY_STAINED_GLASS_PANE");
    }
    
    private void loadSoundSettings() {
        // Clearing first keeps a reload from mixing old and new entries.
        sounds.clear();
        
        // Only these four keys exist. The getters below return fallbacks for any other key.
        loadSound("open", "gui.sounds.open", "BLOCK_ENDER_CHEST_OPEN");
        loadSound("close", "gui.sounds.close", "BLOCK_ENDER_CHEST_CLOSE");
        loadSound("page-turn", "gui.sounds.page-turn", "ITEM_BOOK_PAGE_TURN");
        loadSound("error", "gui.sounds.error", "ENTITY_VILLAGER_NO");
    }
    
    private void loadSound(String key, String path, String defaultSound) {
        // Every field has its own default, so a sound path that is absent from the file yields an
        // enabled sound at volume 1.0 and pitch 1.0.
        boolean enabled = config.getBoolean(path + ".enabled", true);
        String soundName = config.getString(path + ".sound", defaultSound);
        float volume = (float) config.getDouble(path + ".volume", 1.0);
        float pitch = (float) config.getDouble(path + ".pitch", 1.0);
        
        Sound sound;
        try {
            // Normalizes namespaced-style names, for example "block.ender_chest.open" becomes
            // "BLOCK_ENDER_CHEST_OPEN".
            sound = Sound.valueOf(soundName.toUpperCase().replace(".", "_"));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound: " + soundName + ". Using " + defaultSound);
            try {
                // The default name is tried next, and if it also fails, BLOCK_ENDER_CHEST_OPEN is
                // used, so a SoundConfig is always stored.
                sound = Sound.valueOf(defaultSound);
            } catch (IllegalArgumentException e2) {
                sound = Sound.BLOCK_ENDER_CHEST_OPEN;
            }
        }
        
        // The value is stored under the short key such as "open", not under the config path.
        sounds.put(key, new SoundConfig(enabled, sound, volume, pitch));
    }
    
    private void loadMessages() {
        // The map is rebuilt from scratch, so it always holds exactly these keys after a
        // successful load.
        messages.clear();
        
        // The prefix is stored as an ordinary message entry, and parseMessage reads it back to
        // prepend it.
        messages.put("prefix", config.getString("messages.prefix", "&8[&5EnderVault&8] "));
        messages.put("vault-opened", config.getString("messages.vault-opened", "&aYour Ender Vault has been opened."));
        messages.put("vault-opened-other", config.getString("messages.vault-opened-other", "&aOpened &e{player}&a's vault."));
        messages.put("vault-closed", config.getString("messages.vault-closed", "&7Vault saved and closed."));
        messages.put("vault-saved", config.getString("messages.vault-saved", "&7Vault saved."));
        messages.put("player-not-found", config.getString("messages.player-not-found", "&cPlayer &e{player} &cnot found."));
        messages.put("no-permission", config.getString("messages.no-permission", "&cYou don't have permission to do that."));
        messages.put("console-only", config.getString("messages.console-only", "&cThis command can only be used by players!"));
        messages.put("loading-vault", config.getString("messages.loading-vault", "&7Loading vault data..."));
        messages.put("saving-vault", config.getString("messages.saving-vault", "&7Saving vault data..."));
        messages.put("error-loading", config.getString("messages.error-loading", "&cFailed to load vault data."));
        messages.put("error-saving", config.getString("messages.error-saving", "&cFailed to save vault data."));
        messages.put("config-reloaded", config.getString("messages.config-reloaded", "&aConfiguration reloaded successfully."));
        messages.put("reload-success", config.getString("messages.reload-success", "&aLanroNo reloaded!"));
        messages.put("usage", config.getString("messages.usage", "&cUsage: /ec [open <player>] | [reload] | [info]"));
        // Any key not put here resolves to the missing-message text in the getters below.
        messages.put("pdc-offline-warning", config.getString("messages.pdc-offline-warning", "&cCannot access offline player data with PDC storage."));
    }
    
    private void loadBehaviorSettings() {
        this.overrideVanillaEnderChest = config.getBoolean("behavior.override-vanilla-enderchest", true);
        this.openFromHand = config.getBoolean("behavior.open-from-hand", true);
        this.saveOnChange = config.getBoolean("behavior.save-on-change", false);
        // Read as given with a default of 100; no range is enforced.
        this.autoSaveDelay = config.getInt("behavior.auto-save-delay", 100);
        this.closeOnDamage = config.getBoolean("behavior.close-on-damage", false);
    }
    
    private void loadDebugSettings() {
        // Reads only the flag; loadConfig calls this first so that later loaders can test
        // debugEnabled.
        this.debugEnabled = config.getBoolean("debug.enabled", false);
    }
    
    private void loadRollbackSettings() {
        // Defaults are a 5-minute interval, snapshots on both login and logout, and 20 snapshots
        // per player.
        this.rollbackIntervalMinutes = config.getLong("rollback.interval-minutes", 5L);
        this.rollbackOnLogin = config.getBoolean("rollback.snapshot-on-login", true);
        this.rollbackOnLogout = config.getBoolean("rollback.snapshot-on-logout", true);
        this.rollbackMaxSnapshots = config.getInt("rollback.max-snapshots-per-player", 20);
        // Debug output is written only when the flag from loadDebugSettings is on.
        if (debugEnabled) {
            plugin.getLogger().info("[Debug] Rollback: interval=" + rollbackIntervalMinutes
                    + "min, onLogin=" + rollbackOnLogin + ", onLogout=" + rollbackOnLogout
                    + ", maxSnaps=" + rollbackMaxSnapshots);
        }
    }
    
    /**
     * Validate vault size (must be a multiple of 9, at least 9)
     */
    public boolean isValidSize(int size) {
        // Examples: 27 and 81 pass, while 0, 30 and -9 fail. There is no upper bound, so 90 also
        // passes.
        return size >= 9 && size % 9 == 0;
    }
    
    /**
     * Parse colored text - supports both legacy (&) and MiniMessage formats
     * Uses the cached serializers.
     */
    public Component parseColoredText(String text) {
        // Null or empty input yields an empty Component instead of reaching either serializer.
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        
        // Try MiniMessage first if it contains MiniMessage tags and no legacy codes, which it would show as text
        if (text.contains("<") && text.contains(">") && !LEGACY_CODE.matcher(text).find()) {
            // MiniMessage is chosen only if both angle brackets appear and no legacy code is
            // present. For example, "<red>Hi" takes this path, while "&c<3 Hi>" goes to the legacy
            // serializer.
            try {
                // If the call throws, execution falls through to legacy parsing, so the caller
                // always receives a Component.
                return miniMessage.deserialize(text);
            } catch (Exception e) {
                // The failure is logged only in debug mode; otherwise the fallback happens without
                // any log line.
                if (debugEnabled) {
                    plugin.getLogger().log(Level.WARNING, "Failed to parse MiniMessage: " + text, e);
                }
            }
        }
        
        // Fall back to legacy color codes
        return legacySerializer.deserialize(text);
    }
    
    // Storage Getters
    public StorageType getStorageType() { return storageType; }
    /**
     * Returns the server.use-uuids setting, which defaults to true.
     */
    public boolean useUUIDs() { return useUUIDs; }
    
    public String getSQLiteFileName() { return sqliteFileName; }
    public int getSQLitePoolSize() { return sqlitePoolSize; }
    
    public String getMySQLHost() { return mysqlHost; }
    public int getMySQLPort() { return mysqlPort; }
    public String getMySQLDatabase() { return mysqlDatabase; }
    public String getMySQLUsername() { return mysqlUsername; }
    /**
     * Returns the value exactly as read, or the built-in default when the key is absent.
     */
    public String getMySQLPassword() { return mysqlPassword; }
    public String getMySQLTablePrefix() { return mysqlTablePrefix; }
    public boolean getMySQLUseSSL() { return mysqlUseSSL; }
    
    public int getPoolMaxSize() { return poolMaxSize; }
    public int getPoolMinIdle() { return poolMinIdle; }
    public long getPoolMaxLifetime() { return poolMaxLifetime; }
    public long getPoolConnectionTimeout() { return poolConnectionTimeout; }
    public long getPoolIdleTimeout() { return poolIdleTimeout; }
    
    // Size Getters
    public int getDefaultSize() { return defaultSize; }
    public int getMaxSize() { return maxSize; }
    /**
     * Returns a new HashMap on each call, so changes a caller makes do not reach the stored map.
     */
    public Map<String, Integer> getPermissionSizes() { return new HashMap<>(permissionSizes); }
    
    // GUI Getters
    public Component parseGuiTitle() { return parseColoredText(guiTitle); }
    public Component parseGuiTitleOther(String playerName) {
        // String.replace swaps every "{player}" literally before parsing and throws on a null
        // playerName.
        return parseColoredText(guiTitleOther.replace("{player}", playerName));
    }
    public Component parseNextPageName() { return parseColoredText(nextPageName); }
    public Component parsePrevPageName() { return parseColoredText(prevPageName); }
    /**
     * For example, "&6Page {current} of {total}" with 2 and 5 becomes "&6Page 2 of 5" before
     * parsing.
     */
    public Component parsePageInfo(int current, int total) {
        return parseColoredText(pageInfoFormat
            .replace("{current}", String.valueOf(current))
            .replace("{total}", String.valueOf(total)));
    }
    
    public String getNextPageMaterial() { return nextPageMaterial; }
    public String getPrevPageMaterial() { return prevPageMaterial; }
    public String getPageInfoMaterial() { return pageInfoMaterial; }
    public String getFillerMaterial() { return fillerMaterial; }
    
    // Sound Getters
    public boolean isSoundEnabled(String key) {
        // An unknown key counts as disabled rather than throwing.
        SoundConfig sc = sounds.get(key);
        return sc != null && sc.enabled;
    }
    
    public Sound getSound(String key) {
        SoundConfig sc = sounds.get(key);
        // An unknown key falls back to the same constant that loadSound uses as its last resort.
        return sc != null ? sc.sound : Sound.BLOCK_ENDER_CHEST_OPEN;
    }
    
    public float getSoundVolume(String key) {
        SoundConfig sc = sounds.get(key);
        // An unknown key gets volume 1.0, matching the loader default.
        return sc != null ? sc.volume : 1.0f;
    }
    
    public float getSoundPitch(String key) {
        SoundConfig sc = sounds.get(key);
        return sc != null ? sc.pitch : 1.0f;
    }
    
    /**
     * Unlike the getters above, this returns null for a key that was never loaded.
     */
    public SoundConfig getSoundConfig(String key) {
        return sounds.get(key);
    }
    
    // Message Getters
    public Component parseMessage(String key) {
        // A missing key produces visible red text that names the key, so the gap shows up in game
        // instead of as an exception.
        String msg = messages.getOrDefault(key, "&cMissing message: " + key);
        String prefix = messages.getOrDefault("prefix", "");
        return parseColoredText(prefix + msg);
    }
    
    public Component parseMessageNoPrefix(String key) {
        return parseColoredText(messages.getOrDefault(key, "&cMissing message: " + key));
    }
    
    /**
     * Placeholders are replaced in the message body only, never in the prefix. For example,
     * {"player": "Steve"} turns "&aOpened &e{player}&a's vault." into "&aOpened &eSteve&a's
     * vault.". A null map throws when it is iterated.
     */
    public Component parseMessage(String key, Map<String, String> placeholders) {
        String msg = messages.getOrDefault(key, "&cMissing message: " + key);
        String prefix = messages.getOrDefault("prefix", "");
        
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            msg = msg.replace("{" + e.getKey() + "}", e.getValue());
        }
        
        return parseColoredText(prefix + msg);
    }
    
    public String getRawMessage(String key) {
        // Returns the unparsed string, and its missing-key text differs from the one the parse
        // methods use.
        return messages.getOrDefault(key, "Missing: " + key);
    }
    
    // Behavior Getters
    public boolean overrideVanillaEnderChest() { return overrideVanillaEnderChest; }
    public boolean openFromHand() { return openFromHand; }
    public boolean saveOnChange() { return saveOnChange; }
    /**
     * Returns the configured value unchanged.
     */
    public int getAutoSaveDelay() { return autoSaveDelay; }
    public boolean closeOnDamage() { return closeOnDamage; }
    
    // Debug Getter
    public boolean isDebugEnabled() { return debugEnabled; }
    
    // Rollback Getters
    public long getRollbackIntervalMinutes() { return rollbackIntervalMinutes; }
    /**
     * Login and logout snapshot flags are independent; both default to true.
     */
    public boolean isRollbackOnLogin() { return rollbackOnLogin; }
    public boolean isRollbackOnLogout() { return rollbackOnLogout; }
    public int getRollbackMaxSnapshots() { return rollbackMaxSnapshots; }

    /**
     * Get the cached MiniMessage instance for external use
     */
    public MiniMessage getMiniMessage() {
        // The same instance is shared with callers and never replaced after construction.
        return miniMessage;
    }
    
    /**
     * Get the cached LegacyComponentSerializer instance
     */
    public LegacyComponentSerializer getLegacySerializer() {
        // This is the same ampersand serializer that parseColoredText uses as its fallback.
        return legacySerializer;
    }
}
