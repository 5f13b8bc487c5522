// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.configuration;

import java.util.Set;

/** Values by dotted path ("a.b.c"); numbers are read leniently (an Integer where a long is asked). */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    Object get(String path, Object def);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path);
    double getDouble(String path, double def);
    /** The nested section at that path, or null. */
    ConfigurationSection getConfigurationSection(String path);
}
