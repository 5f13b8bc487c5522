// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
}
