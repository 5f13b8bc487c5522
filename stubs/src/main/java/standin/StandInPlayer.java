// Stand-in for the Paper server: not part of the API the plug-in sees.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import standin.StandInInventory.View;

/** One object per name for the whole run: it goes offline and comes back, keeping op, grants and data (data across runs too). */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    volatile boolean online, playedBefore, op;
    final Set<String> grants = ConcurrentHashMap.newKeySet();
    private final Data data = new Data();
    final StandInInventory.Own inventory = new StandInInventory.Own(this);
    private final View ownView = new View(new StandInInventory(null, 5, Component.text("Crafting")), this);
    volatile View open; // null: nothing open

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + StandInServer.strip(message)); }
    @Override public void sendMessage(Component message) { server.print("[" + name + "] " + StandInServer.plain(message)); }
    /**
     * Always this fixed position, unlike Paper, which gives the player's current location.
     */
    @Override public Location getLocation() { return new Location(0, 64, 0); }
    /**
     * An empty body: no sound is played or recorded here, unlike Paper, which sends the sound to
     * the client.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public StandInInventory.Own getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { View v = open; return v != null ? v : ownView; }

    /**
     * Only the close event of the view being replaced is fired; Paper also fires an
     * InventoryOpenEvent that a handler can cancel, which this stub never does.
     */
    @Override public InventoryView openInventory(Inventory inventory) {
        View old = open;
        if (old != null && !old.closing) close(old);
        View v = new View(inventory, this);
        open = v;
        return v;
    }

    @Override public void closeInventory() {
        View v = open;
        if (v != null && !v.closing) close(v);
    }

    /** InventoryCloseEvent (the view still open meanwhile), then the view is gone and the cursor item comes back. */
    private void close(View v) {
        v.closing = true;
        server.callEvent(new InventoryCloseEvent(v));
        if (open == v) open = null;
        ItemStack cursor = v.getCursor();
        v.setCursor(null);
        if (cursor != null) {
            // The cursor item goes only into the first empty slot, without merging into stacks;
            // when there is none it is just reported, not dropped into the world as on Paper.
            int slot = inventory.firstEmpty();
            if (slot >= 0) inventory.setItem(slot, cursor);
            else server.print("[" + name + "] (dropped " + cursor.getType() + " x" + cursor.getAmount() + ")");
        }
    }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "StandInPlayer{" + name + "}"; }

    /** The persistent data by "namespace:key", as the server keeps it between runs. */
    HashMap<String, Object> saved() {
        HashMap<String, Object> saved = new HashMap<>();
        data.map.forEach((key, value) -> saved.put(key.toString(), value));
        return saved;
    }

    void restore(Map<String, Object> saved) {
        saved.forEach((key, value) -> {
            int colon = key.indexOf(':');
            data.map.put(new NamespacedKey(key.substring(0, colon), key.substring(colon + 1)), value);
        });
    }

    /** The persistent data container: a thread-safe map. */
    private static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> map = new ConcurrentHashMap<>();

        /**
         * The type is ignored and the value is stored as given, unlike Paper, which converts it
         * through the type to a primitive before storing.
         */
        @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { map.put(key, value); }
        @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = map.get(key);
            if (v != null && !type.getComplexType().isInstance(v))
                throw new IllegalArgumentException(key + " holds a " + v.getClass().getSimpleName());
            return type.getComplexType().cast(v);
        }
        @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(map.get(key));
        }
        @Override public void remove(NamespacedKey key) { map.remove(key); }
    }

    /** A player seen while offline (or never seen), as getOfflinePlayer gives him. */
    static final class Offline implements OfflinePlayer {
        private final StandInServer server;
        private final String name;
        private final UUID uuid;

        Offline(StandInServer server, String name, UUID uuid) {
            this.server = server;
            this.name = name;
            this.uuid = uuid;
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getName() { return name; }
        @Override public boolean isOnline() { return server.getPlayer(uuid) != null; }
        @Override public boolean hasPlayedBefore() { StandInPlayer p = server.known(uuid); return p != null && p.playedBefore; }
        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }
        @Override public int hashCode() { return uuid.hashCode(); }
        @Override public String toString() { return "OfflinePlayer{" + name + "}"; }
    }
}
