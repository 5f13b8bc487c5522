// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, version, main, commands, permissions. */
public final class PluginDescriptionFile {
    private final String name, version, main;
    private final Map<String, Map<String, Object>> commands, permissions;

    public PluginDescriptionFile(InputStream in) {
        Map<?, ?> yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        // A missing name, version or main becomes the text "null" here; Bukkit rejects such a file
        // with InvalidDescriptionException.
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        commands = sections(yaml.get("commands"));
        permissions = sections(yaml.get("permissions"));
    }

    private static Map<String, Map<String, Object>> sections(Object o) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m)
            m.forEach((k, v) -> {
                Map<String, Object> section = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> vm) vm.forEach((a, b) -> section.put(String.valueOf(a), b));
                out.put(String.valueOf(k), section);
            });
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    /** Command name to its plugin.yml entries (aliases, usage, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    /** Permission node to its plugin.yml entries (default, children, ...). */
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
