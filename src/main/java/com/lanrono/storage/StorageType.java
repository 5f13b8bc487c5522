package com.lanrono.storage;

/**
 * Enum representing available storage types.
 */
public enum StorageType {

    /**
     * Store data in PersistentDataContainer (player NBT).
     * Only works for online players.
     */
    PDC("PersistentDataContainer", false),

    /**
     * Store data in local SQLite database.
     * Supports offline players.
     */
    SQLITE("SQLite", true),

    /**
     * Store data in MySQL database.
     * Supports offline players.
     */
    MYSQL("MySQL", true);

    private final String displayName;
    private final boolean supportsOffline;

    StorageType(String displayName, boolean supportsOffline) {
        this.displayName = displayName;
        this.supportsOffline = supportsOffline;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean supportsOfflineAccess() {
        return supportsOffline;
    }

    /**
     * Parses a storage type from a string (case-insensitive).
     *
     * @param input The string to parse
     * @return The storage type, or PDC if not recognized
     */
    public static StorageType fromString(String input) {
        if (input == null || input.isEmpty()) {
            return PDC;
        }

        // Input is trimmed and upper-cased to match constant names, so " sqlite " resolves to
        // SQLITE.
        String upper = input.toUpperCase().trim();

        for (StorageType type : values()) {
            if (type.name().equals(upper)) {
                return type;
            }
        }

        // Try display name match
        for (StorageType type : values()) {
            // This second pass accepts display names such as "MySQL", and compares the untrimmed
            // input.
            if (type.displayName.equalsIgnoreCase(input)) {
                return type;
            }
        }

        // Any unrecognised input, including a misspelled database type, selects PDC, which cannot
        // serve offline players.
        return PDC; // Default fallback
    }
}
