// Stand-in for the Paper server: not part of the API the plug-in sees.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** An item's meta: name, lore, flags (and the owner of a head). Equal when their MiniMessage forms are. */
public class Meta implements ItemMeta {
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private Component name;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    protected UUID owner;

    public static Meta of(Material type) { return type == Material.PLAYER_HEAD ? new Skull() : new Meta(); }

    @Override public Component displayName() { return name; }
    @Override public void displayName(Component name) { this.name = name; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(Arrays.asList(add)); }

    public boolean isEmpty() { return name == null && lore == null && flags.isEmpty() && owner == null; }

    @Override public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds "name" and "lore" (MiniMessage), "flags" and "skull-owner" when set. */
    public void serialize(Map<String, Object> map) {
        // Writes MiniMessage text under "name" and flags under "flags"; Paper's item meta uses the
        // "display-name" and "ItemFlags" keys and JSON text.
        if (name != null) map.put("name", MM.serialize(name));
        if (lore != null) map.put("lore", new ArrayList<>(lore.stream().map(MM::serialize).toList()));
        if (!flags.isEmpty()) map.put("flags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        if (owner != null) map.put("skull-owner", owner.toString());
    }

    /** The meta written by serialize, or null when the map has none. */
    public static Meta deserialize(Material type, Map<String, Object> map) {
        Meta m = of(type);
        if (map.get("name") instanceof String s) m.name = MM.deserialize(s);
        if (map.get("lore") instanceof List<?> l) m.lore = l.stream().map(x -> MM.deserialize(String.valueOf(x))).toList();
        // An unknown flag name throws IllegalArgumentException here; Paper's item meta skips names
        // it does not know.
        if (map.get("flags") instanceof List<?> l) l.forEach(x -> m.flags.add(ItemFlag.valueOf(String.valueOf(x))));
        if (map.get("skull-owner") instanceof String s) m.owner = UUID.fromString(s);
        return m.isEmpty() ? null : m;
    }

    private List<Object> key() {
        return Arrays.asList(name == null ? null : MM.serialize(name),
                lore == null ? null : lore.stream().map(MM::serialize).toList(), flags, owner);
    }

    @Override public boolean equals(Object o) { return o instanceof Meta m && m.key().equals(key()); }
    @Override public int hashCode() { return key().hashCode(); }
    @Override public String toString() { return "Meta" + key(); }

    /** The meta of PLAYER_HEAD items. */
    public static final class Skull extends Meta implements SkullMeta {
        @Override public boolean setOwningPlayer(OfflinePlayer player) {
            owner = player == null ? null : player.getUniqueId();
            return true;
        }

        @Override public OfflinePlayer getOwningPlayer() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }

        @Override public Skull clone() { return (Skull) super.clone(); }
    }
}
