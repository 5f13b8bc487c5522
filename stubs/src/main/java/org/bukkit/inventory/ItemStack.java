// Stand-in for the Paper API (org.bukkit): only the members LanroNo calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.Meta;

public class ItemStack {
    private final Material type;
    private int amount;
    private Meta meta; // null: no meta

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    /** A fresh copy of the meta (a SkullMeta for PLAYER_HEAD). */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : Meta.of(type); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : (Meta) meta.clone();
        return true;
    }

    @Override public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** Serializable values: type, amount, and name, lore, flags, skull owner when set. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        // Meta entries go straight into this map; Paper nests them under a "meta" key and writes
        // amount only when it is not 1.
        if (meta != null) meta.serialize(map);
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        item.meta = Meta.deserialize(item.type, map);
        return item;
    }

    private Meta metaOrEmpty() { return meta != null ? meta : Meta.of(type); }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack i && i.type == type && i.amount == amount && i.metaOrEmpty().equals(metaOrEmpty());
    }

    @Override public int hashCode() { return Objects.hash(type, amount, metaOrEmpty()); }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
