// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
