// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    /** The custom name, or null. */
    Component displayName();
    void displayName(Component name);
    /** The lore lines, or null. */
    List<Component> lore();
    void lore(List<? extends Component> lines);
    void addItemFlags(ItemFlag... flags);
    ItemMeta clone();
}
