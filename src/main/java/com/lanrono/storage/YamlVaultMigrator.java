package com.lanrono.storage;

import com.lanrono.LanroNo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

/**
 * One-time importer that reads legacy per-player YAML vault files from
 * the {@code vaults} folder in the plugin's data folder and saves them
 * into the active storage backend.
 *
 * <p>For each {@code <identifier>.yml} found:
 * <ol>
 *   <li>Skip if a vault for that identifier already exists in storage.</li>
 *   <li>Parse {@code slot-count} and deserialize the {@code items} value
 *       (handles both a binary byte array and a Base64 String).</li>
 *   <li>Save the resulting items via {@link StorageManager}.</li>
 *   <li>Rename the source file to {@code <identifier>.yml.migrated} so it is not
 *       processed again on the next startup.</li>
 * </ol>
 * </p>
 */
public class YamlVaultMigrator {

    private final LanroNo plugin;
    private final StorageManager storage;

    public YamlVaultMigrator(LanroNo plugin, StorageManager storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Runs the migration. Safe to call on every startup – already-migrated
     * files are renamed and silently skipped.
     */
    public void migrate() {
        File vaultsDir = new File(plugin.getDataFolder(), "vaults");
        if (!vaultsDir.exists() || !vaultsDir.isDirectory()) {
            return;
        }

        // Only ".yml" is matched, so files renamed to ".yml.migrated" are not picked up again.
        File[] files = vaultsDir.listFiles(f -> f.isFile() && f.getName().endsWith(".yml"));
        if (files == null || files.length == 0) {
            return;
        }

        // This is checked before any file is touched, so legacy files stay until a backend that
        // holds offline vaults is configured.
        if (!storage.supportsOfflineAccess()) {
            plugin.getLogger().warning("[Migration] " + files.length + " legacy YAML vault file(s) left in place: "
                    + storage.getType().getDisplayName() + " storage cannot hold offline players' vaults.");
            return;
        }

        plugin.getLogger().info("[Migration] Found " + files.length + " legacy YAML vault file(s) to import.");

        int imported = 0;
        int skipped  = 0;
        int failed   = 0;

        for (File file : files) {
            String result = migrateFile(file);
            switch (result) {
                case "imported" -> imported++;
                case "skipped"  -> skipped++;
                default         -> failed++;
            }
        }

        plugin.getLogger().info("[Migration] Complete – imported: " + imported
                + ", skipped (already in DB): " + skipped
                + ", failed: " + failed);
    }

    private String migrateFile(File file) {
        String fileName = file.getName();
        // The filter guarantees the ".yml" suffix, so dropping 4 characters leaves the identifier.
        String identifier = fileName.substring(0, fileName.length() - 4); // strip .yml

        try {
            // Skip if a vault already exists in storage
            if (storage.vaultExists(identifier).join()) {
                plugin.getLogger().info("[Migration] Skipping " + fileName + " – already present in storage.");
                markMigrated(file);
                return "skipped";
            }

            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

            String playerName = yaml.getString("player-name", "unknown");
            // The vault gets 27 slots when the key is absent.
            int slotCount = yaml.getInt("slot-count", 27);

            Object rawItems = yaml.get("items");
            ItemStack[] items = null;

            if (rawItems instanceof byte[] bytes) {
                // Binary format
                items = deserializeBytes(bytes, fileName);
            } else if (rawItems instanceof String base64Str && !base64Str.isBlank()) {
                // Base64 text format
                try {
                    // Whitespace runs become newlines, which the MIME decoder treats as line
                    // separators.
                    byte[] decoded = Base64.getMimeDecoder().decode(base64Str.replaceAll("\\s+", "\n"));
                    items = deserializeBytes(decoded, fileName);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("[Migration] Could not decode Base64 for "
                            + fileName + ": " + ex.getMessage() + " – vault will be created empty.");
                }
            }

            // A failed decode leaves items null. The vault is then saved empty and the file is
            // still renamed, so the old data remains only in the ".migrated" file.
            if (items == null || items.length == 0) {
                items = new ItemStack[slotCount];
            } else {
                // Respect the saved slot-count when items array is shorter
                int explicitSlots = yaml.getInt("slot-count", 0);
                if (explicitSlots > items.length) {
                    ItemStack[] resized = new ItemStack[explicitSlots];
                    System.arraycopy(items, 0, resized, 0, items.length);
                    items = resized;
                    slotCount = explicitSlots;
                } else {
                    slotCount = items.length;
                }
            }

            // A failed save surfaces as an exception caught below. The file is then left unrenamed
            // and is retried on the next startup.
            storage.saveVault(identifier, items, slotCount).join();

            plugin.getLogger().info("[Migration] Imported vault for " + playerName
                    + " (" + identifier + ") – " + slotCount + " slots, "
                    + countNonNull(items) + " item(s).");

            markMigrated(file);
            return "imported";

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to migrate " + fileName, e);
            return "failed";
        }
    }

    @SuppressWarnings("unchecked")
    private ItemStack[] deserializeBytes(byte[] bytes, String fileName) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             BukkitObjectInputStream in = new BukkitObjectInputStream(bais)) {

            // The layout is an int count, then that many objects. Each object is an ItemStack or
            // its serialized map; any other object leaves the slot empty.
            int length = in.readInt();
            ItemStack[] result = new ItemStack[length];
            for (int i = 0; i < length; i++) {
                Object obj = in.readObject();
                if (obj instanceof ItemStack item) {
                    result[i] = item; // written as an item object, not its map
                } else if (obj instanceof Map<?, ?> map) {
                    try {
                        result[i] = ItemStack.deserialize((Map<String, Object>) map);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Migration] Slot " + i + " in " + fileName
                                + " could not be deserialized: " + e.getMessage());
                    }
                }
            }
            return result;

        } catch (Exception e) {
            plugin.getLogger().warning("[Migration] Could not deserialize item bytes for "
                    + fileName + ": " + e.getMessage() + " – vault will be created empty.");
            return null;
        }
    }

    private void markMigrated(File file) {
        File done = new File(file.getParentFile(), file.getName() + ".migrated");
        // renameTo reports failure by returning false, not by throwing.
        if (!file.renameTo(done)) {
            plugin.getLogger().warning("[Migration] Could not rename " + file.getName()
                    + " to .migrated – it may be re-processed on next startup.");
        }
    }

    private static int countNonNull(ItemStack[] items) {
        int n = 0;
        for (ItemStack i : items) if (i != null) n++;
        return n;
    }
}
