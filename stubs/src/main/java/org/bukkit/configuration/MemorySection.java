// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A section kept in memory; nested maps become nested sections, keys become strings. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {}

    protected MemorySection(Map<?, ?> values) { putAll(values); }

    protected void putAll(Map<?, ?> values) {
        map.clear();
        if (values != null)
            values.forEach((k, v) -> map.put(String.valueOf(k), v instanceof Map<?, ?> m ? new MemorySection(m) : v));
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @Override public Object get(String path) { return get(path, null); }

    @Override public Object get(String path, Object def) {
        MemorySection s = this;
        // An empty path looks up a key here and gives the default, whereas Bukkit returns the
        // section itself.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v != null ? v : def;
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0.0); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }
}
