package com.lanrono.util;

import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Utility class for handling player identifiers based on online/offline mode.
 * Provides consistent player identification across the plugin.
 */
public final class PlayerIdentifier {

    /**
     * Only the hyphenated 8-4-4-4-12 form is accepted, in either letter case.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    );

    private PlayerIdentifier() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Gets the appropriate player identifier based on the used identifiers model.
     * 
     * @param player The player to get identifier for
     * @param isOnlineMode Whether the server is in online mode (UUID-based)
     * @return UUID string if isOnlineMode is true, otherwise lowercase player name
     */
    public static String get(Player player, boolean isOnlineMode) {
        if (player == null) {
            throw new IllegalArgumentException("Player cannot be null");
        }
        if (isOnlineMode) {
            // UUID.toString is lowercase, so stored keys match what normalize produces.
            return player.getUniqueId().toString();
        } else {
            // Names are lowercased so that names differing only in case share a key.
            return player.getName().toLowerCase();
        }
    }

    /**
     * Gets the appropriate player identifier based on the used identifiers model.
     * Works with both online and offline players.
     * 
     * @param offlinePlayer The offline player to get identifier for
     * @param isOnlineMode Whether the server is in online mode (UUID-based)
     * @return UUID string if isOnlineMode is true, otherwise lowercase player name
     *         (or the UUID string if the name is unknown)
     */
    public static String get(OfflinePlayer offlinePlayer, boolean isOnlineMode) {
        if (offlinePlayer == null) {
            throw new IllegalArgumentException("OfflinePlayer cannot be null");
        }
        if (isOnlineMode) {
            return offlinePlayer.getUniqueId().toString();
        } else {
            String name = offlinePlayer.getName();
            // When the name is unknown, the UUID string is used even in offline mode. isValid(…,
            // false) rejects such a key because it is over 16 characters and contains hyphens.
            return name != null ? name.toLowerCase() : offlinePlayer.getUniqueId().toString();
        }
    }

    /**
     * Checks if the given string is a valid UUID format.
     * 
     * @param identifier The identifier to check
     * @return true if the identifier is a valid UUID
     */
    public static boolean isUUID(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }
        return UUID_PATTERN.matcher(identifier).matches();
    }

    /**
     * Parses a UUID from a string identifier.
     * 
     * @param identifier The identifier string
     * @return UUID if valid, null otherwise
     */
    public static UUID parseUUID(String identifier) {
        // The regex runs first because UUID.fromString on its own accepts some non-canonical
        // forms, such as groups that are too short.
        if (!isUUID(identifier)) {
            return null;
        }
        try {
            return UUID.fromString(identifier);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Gets an OfflinePlayer from an identifier.
     * Works for both UUID and name-based identification.
     * 
     * @param identifier The player identifier (UUID or name)
     * @param isOnlineMode Whether using UUID-based identification
     * @return OfflinePlayer, or null if the identifier is empty or not a valid UUID in online mode
     */
    public static OfflinePlayer findPlayer(String identifier, boolean isOnlineMode) {
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }

        // In online mode a non-UUID identifier gives null. There is no fallback lookup by name.
        if (isOnlineMode) {
            UUID uuid = parseUUID(identifier);
            if (uuid != null) {
                // Try online player first
                Player online = Bukkit.getPlayer(uuid);
                if (online != null) {
                    return online;
                }
                // Fall back to offline player
                return Bukkit.getOfflinePlayer(uuid);
            }
            return null;
        } else {
            // Try online player by exact name
            Player online = Bukkit.getPlayerExact(identifier);
            if (online != null) {
                return online;
            }
            // Fall back to offline player by name
            return Bukkit.getOfflinePlayer(identifier);
        }
    }

    /**
     * Gets the display name for an identifier.
     * 
     * @param identifier The player identifier
     * @param isOnlineMode Whether using UUID-based identification
     * @return Display name or identifier if player not found
     */
    public static String getDisplayName(String identifier, boolean isOnlineMode) {
        if (identifier == null || identifier.isEmpty()) {
            return "Unknown";
        }

        // getName can be null for a player the server has never seen. In that case the raw
        // identifier is returned.
        OfflinePlayer player = findPlayer(identifier, isOnlineMode);
        if (player != null && player.getName() != null) {
            return player.getName();
        }

        // Return identifier as-is if player not found
        return identifier;
    }

    /**
     * Checks if two identifiers refer to the same player.
     * 
     * @param id1 First identifier
     * @param id2 Second identifier
     * @param isOnlineMode Whether using UUID-based identification
     * @return true if they refer to the same player
     */
    public static boolean isSamePlayer(String id1, String id2, boolean isOnlineMode) {
        // null never matches anything, not even another null.
        if (id1 == null || id2 == null) {
            return false;
        }
        
        if (isOnlineMode) {
            // UUID comparison is case-insensitive
            return id1.equalsIgnoreCase(id2);
        } else {
            // Name comparison is case-insensitive
            return id1.toLowerCase().equals(id2.toLowerCase());
        }
    }

    /**
     * Normalizes an identifier for storage/comparison.
     * Converts to lowercase for consistency.
     * 
     * @param identifier The identifier to normalize
     * @param isOnlineMode Whether using UUID-based identification
     * @return Normalized identifier
     */
    public static String normalize(String identifier, boolean isOnlineMode) {
        if (identifier == null) {
            return null;
        }
        // Both UUIDs and names are normalized to lowercase
        if (isOnlineMode) {
            // Both modes lowercase. This matches the keys produced by get(), so user input
            // compares equal to stored identifiers.
            return identifier.toLowerCase();
        }
        return identifier.toLowerCase();
    }

    /**
     * Checks if an identifier format is valid for the current mode.
     * 
     * @param identifier The identifier to validate
     * @param isOnlineMode Whether using UUID-based identification
     * @return true if the identifier format is valid
     */
    public static boolean isValid(String identifier, boolean isOnlineMode) {
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }

        if (isOnlineMode) {
            // Online mode accepts only UUIDs. A name fails here even if that player exists.
            return isUUID(identifier);
        } else {
            // Names: 1-16 characters, alphanumeric and underscores
            return identifier.length() >= 1 && identifier.length() <= 16 && 
                   identifier.matches("^[a-zA-Z0-9_]+$");
        }
    }

    /**
     * Gets a human-readable description of the identifier type.
     * 
     * @param isOnlineMode Whether using UUID-based identification
     * @return Description string
     */
    public static String getTypeDescription(boolean isOnlineMode) {
        return isOnlineMode ? "UUID (Online Mode)" : "Name (Offline Mode)";
    }
}
