// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** YAML read with SnakeYAML's safe constructor: !!binary values come back as byte[]. */
public class YamlConfiguration extends FileConfiguration {

    public void load(Reader reader) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (root != null && !(root instanceof Map)) throw new IllegalArgumentException("Top level is not a map");
        putAll((Map<?, ?>) root);
    }

    /** Like Bukkit: a missing or broken file gives an empty configuration (and a logged error). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            config.load(r);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
