// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Thread-safe. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    /** The value, or null; a value of another type throws IllegalArgumentException. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    void remove(NamespacedKey key);
}
