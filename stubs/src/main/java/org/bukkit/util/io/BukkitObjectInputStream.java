// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import org.bukkit.inventory.ItemStack;

/** A Java object stream that makes the items BukkitObjectOutputStream wrote again. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override protected Object resolveObject(Object obj) {
        return obj instanceof BukkitObjectOutputStream.Wrapper w ? ItemStack.deserialize(w.map()) : obj;
    }
}
