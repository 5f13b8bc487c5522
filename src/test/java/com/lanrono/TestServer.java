package com.lanrono;

import static org.junit.jupiter.api.Assertions.fail;

import com.lanrono.storage.SnapshotData;
import com.lanrono.storage.StorageManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * The stand-in server in a test's folder, with the plug-in loaded from the test classpath
 * the way the server loads a jar (plugin.yml, onEnable). Driven through console lines.
 */
final class TestServer implements AutoCloseable {

    private final File folder;
    StandInServer server;
    LanroNo plugin;
    private int mark; // where the server's output stood when the last run() began

    /** Starts with config.yml's defaults, changed by pairs of dotted path and value. */
    TestServer(File folder, Object... settings) {
        this.folder = folder;
        // The settings are written before start(), so the plug-in reads them on enable.
        configure(settings);
        start();
    }

    /** The settings of the local MariaDB that .ci/run prepares, with tables of this test's own. */
    static Object[] mysql(Object... more) {
        Object[] base = {"storage.type", "MYSQL", "storage.mysql.database", "lanrono",
                "storage.mysql.username", "lanrono", "storage.mysql.password", "lanrono",
                "storage.mysql.table-prefix", "t" + Long.toString(System.nanoTime(), 36) + "_"};
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    /** Writes settings into plugins/LanroNo/config.yml (the jar's config.yml when there is none yet). */
    @SuppressWarnings("unchecked")
    void configure(Object... settings) {
        File file = new File(folder, "plugins/LanroNo/config.yml");
        Yaml yaml = new Yaml();
        // When no config.yml exists yet, the jar's copy is the base, so every key not set here
        // keeps its default.
        try (Reader in = file.exists() ? new FileReader(file, StandardCharsets.UTF_8)
                : new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            Map<String, Object> root = yaml.load(in);
            for (int i = 0; i < settings.length; i += 2) {
                // Settings come in pairs. An odd count runs past the array end.
                // "behavior.save-on-change" becomes node "behavior" and key "save-on-change", and
                // missing nodes are made as maps.
                String[] path = ((String) settings[i]).split("\\.");
                Map<String, Object> node = root;
                for (int k = 0; k < path.length - 1; k++)
                    node = (Map<String, Object>) node.computeIfAbsent(path[k], x -> new LinkedHashMap<>());
                node.put(path[path.length - 1], settings[i + 1]);
            }
            // On the first call the plug-in folder does not exist yet.
            file.getParentFile().mkdirs();
            try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
                yaml.dump(root, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void start() {
        server = new StandInServer(folder, System.out, 2);
        plugin = (LanroNo) server.loadPlugin(getClass().getClassLoader());
        // until() reads from mark, so after a start it reads the new server's output from the
        // beginning.
        mark = 0;
    }

    void restart() {
        server.shutdown();
        start();
    }

    /** Runs console lines; returns what they printed. */
    String run(String... lines) {
        // The mark is taken before the lines run, so until() also sees what they printed.
        mark = server.output().length();
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    /**
     * Runs the line every tick until the text is printed, by it or since the last run() began:
     * storage answers a few ticks later, maybe while the lines before still run. Returns all that.
     */
    String until(String line, String text) {
        String out = "";
        // The line is tried for at most 1000 ticks before the test fails.
        for (int i = 0; i < 1000; i++) {
            server.run(line);
            server.run("wait 1");
            out = server.output().substring(mark);
            if (out.contains(text)) return out;
        }
        // fail throws, so nothing is returned here.
        return fail("\"" + line + "\" never printed \"" + text + "\"; last:\n" + out);
    }

    /** The player runs /ec and his vault's view is shown. */
    String open(String player) {
        run(player + ": /ec");
        // The text matches the own vault ("Ender Vault") and another player's ("Bob's Vault"), but
        // not the panel.
        return until("show " + player, "Vault\" size");
    }

    /** Gives the player an item and clicks it from his slot 0 into the open view's slot. */
    void put(String player, String material, int topSize, int slot) {
        // Top slots run from 0 to topSize - 1, and the player's inventory follows, so topSize is
        // his slot 0. The first click picks the item up, and the second puts it down.
        run("give " + player + " " + material, "click " + player + " " + topSize, "click " + player + " " + slot);
    }

    StorageManager storage() {
        return plugin.getStorageManager();
    }

    /** The triggers of a player's stored snapshots, newest first. */
    List<String> snapshots(String player) {
        return storage().getSnapshots(id(player), 100).join().stream().map(SnapshotData::getTriggerType).toList();
    }

    /** Waits until the player's snapshot triggers are these. */
    void awaitSnapshots(String player, List<String> triggers) {
        // Waits at most 1000 ticks, then fails with the triggers last seen.
        for (int i = 0; i < 1000 && !snapshots(player).equals(triggers); i++) server.waitTicks(1);
        if (!snapshots(player).equals(triggers)) fail("snapshots " + snapshots(player) + ", expected " + triggers);
    }

    /** A player's vault identifier: his UUID, as an offline-mode server makes it. */
    static String id(String player) {
        // The name-based UUID of "OfflinePlayer:" and the name, as an offline-mode server makes
        // it.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public void close() {
        // Shuts down the server that start() made last.
        server.shutdown();
    }
}
