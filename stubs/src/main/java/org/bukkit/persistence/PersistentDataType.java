// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.persistence;

/** P: the stored type, C: the type the plug-in sees (the same here). */
public interface PersistentDataType<P, C> {
    Class<C> getComplexType();

    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;
    PersistentDataType<Long, Long> LONG = () -> Long.class;
}
