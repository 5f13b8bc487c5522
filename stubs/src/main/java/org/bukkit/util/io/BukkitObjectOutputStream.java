// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import org.bukkit.inventory.ItemStack;

/** A Java object stream that writes an item as its serialize() map, which the input stream makes an item again. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override protected Object replaceObject(Object obj) {
        // Only items are wrapped; Bukkit wraps any ConfigurationSerializable.
        return obj instanceof ItemStack item ? new Wrapper(item.serialize()) : obj;
    }

    record Wrapper(Map<String, Object> map) implements Serializable {}
}
