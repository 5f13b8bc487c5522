package com.lanrono.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

/**
 * Utility class for serializing and deserializing ItemStack arrays.
 * Uses Bukkit's built-in serialization to ensure compatibility.
 */
public final class ItemSerializer {

    private ItemSerializer() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Serializes an array of ItemStacks to a Base64 encoded string.
     * Uses Bukkit's built-in serialization for compatibility.
     * 
     * @param items The items to serialize
     * @return Base64 encoded string representation
     * @throws IOException if serialization fails
     */
    public static String serialize(ItemStack[] items) throws IOException {
        // A null array encodes as "", which deserialize turns into an empty array rather than
        // null.
        if (items == null) {
            return "";
        }

        // Format: an int slot count, then one object per slot. The reader in deserialize must read
        // in exactly this order.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {
            
            // Write the array length
            dataOutput.writeInt(items.length);
            
            // Write each item
            for (ItemStack item : items) {
                // Empty slots are written as null so every item keeps its index when read back.
                if (item == null) {
                    dataOutput.writeObject(null);
                } else {
                    // Serialize item to map and write it
                    dataOutput.writeObject(item.serialize());
                }
            }
            
            // The object stream buffers its writes, so it is flushed before toByteArray. Without
            // it the tail of the data could be missing, since closing only happens after the
            // return value is built.
            dataOutput.flush();
            
            // Convert to Base64
            return Base64Coder.encodeLines(outputStream.toByteArray());
        }
    }

    /**
     * Deserializes a Base64 encoded string back to an array of ItemStacks.
     * 
     * @param data The Base64 encoded string
     * @return Array of ItemStacks
     * @throws IOException if deserialization fails
     */
    @SuppressWarnings("unchecked")
    public static ItemStack[] deserialize(String data) throws IOException {
        // Mirrors serialize(null), which writes "".
        if (data == null || data.isEmpty()) {
            return new ItemStack[0];
        }

        try {
            byte[] bytes = Base64Coder.decodeLines(data);
            
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                 BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {
                
                // Read the array length
                int length = dataInput.readInt();
                // The length comes from the data itself. A negative value throws here and leaves
                // as an IOException from the catch below.
                ItemStack[] items = new ItemStack[length];
                
                // Read each item
                for (int i = 0; i < length; i++) {
                    // A null read leaves the slot null, restoring empty slots at their original
                    // positions.
                    Object obj = dataInput.readObject();
                    if (obj != null) {
                        // Reconstruct ItemStack from map
                        Map<String, Object> serialized = (Map<String, Object>) obj;
                        // Anything other than a map fails the cast, and that too becomes an
                        // IOException.
                        items[i] = ItemStack.deserialize(serialized);
                    }
                }
                
                return items;
            }
        } catch (ClassNotFoundException e) {
            throw new IOException("Failed to deserialize items: class not found", e);
        } catch (Exception e) {
            // Every other failure, such as malformed Base64 or a truncated stream, is reported as
            // IOException so callers handle a single type.
            throw new IOException("Failed to deserialize items", e);
        }
    }

    /**
     * Serializes a single ItemStack to Base64.
     * 
     * @param item The item to serialize (can be null)
     * @return Base64 encoded string
     */
    public static String serializeSingle(ItemStack item) throws IOException {
        // Together with deserializeSingle returning null for "", a null item round-trips as null.
        if (item == null) {
            return "";
        }
        return serialize(new ItemStack[]{item});
    }

    /**
     * Deserializes a Base64 string to a single ItemStack.
     * 
     * @param data The Base64 encoded string
     * @return ItemStack or null if empty
     */
    public static ItemStack deserializeSingle(String data) throws IOException {
        if (data == null || data.isEmpty()) {
            return null;
        }
        ItemStack[] items = deserialize(data);
        // An encoded empty array gives null. Slots after the first are ignored.
        return items.length > 0 ? items[0] : null;
    }

    /**
     * Creates a deep clone of an ItemStack array.
     * 
     * @param items The items to clone
     * @return A new array with cloned items
     */
    public static ItemStack[] cloneItems(ItemStack[] items) {
        if (items == null) {
            return null;
        }
        
        ItemStack[] clone = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                clone[i] = items[i].clone();
            }
        }
        return clone;
    }

    /**
     * Counts non-null items in an array.
     * 
     * @param items The items to count
     * @return Number of non-null items
     */
    public static int countItems(ItemStack[] items) {
        if (items == null) {
            return 0;
        }
        
        int count = 0;
        for (ItemStack item : items) {
            if (item != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks if an array is empty (all items null).
     * 
     * @param items The items to check
     * @return true if all items are null or array is null/empty
     */
    public static boolean isEmpty(ItemStack[] items) {
        if (items == null || items.length == 0) {
            return true;
        }
        
        for (ItemStack item : items) {
            if (item != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calculates the approximate size of serialized data.
     * 
     * @param items The items to measure
     * @return Approximate size in bytes, or -1 if serialization fails
     */
    public static int estimateSize(ItemStack[] items) {
        if (items == null) {
            return 0;
        }
        
        try {
            String serialized = serialize(items);
            // This measures the Base64 text, which is about 4/3 of the raw bytes plus line breaks.
            // For example, 300 raw bytes give 400 characters before line breaks.
            return serialized.getBytes().length;
        } catch (IOException e) {
            // -1 keeps a failure distinct from the 0 returned for null.
            return -1;
        }
    }

    /**
     * Merges two item arrays, preferring items from the primary array.
     * Creates a new array with the specified size.
     * 
     * @param primary The primary array (items here take precedence)
     * @param secondary The secondary array
     * @param targetSize The size of the result array
     * @return Merged array
     */
    public static ItemStack[] mergeItems(ItemStack[] primary, ItemStack[] secondary, int targetSize) {
        // A negative targetSize throws here. Primary and secondary entries longer than targetSize
        // are dropped.
        ItemStack[] result = new ItemStack[targetSize];
        
        // Copy from primary first
        if (primary != null) {
            int copyLength = Math.min(primary.length, targetSize);
            for (int i = 0; i < copyLength; i++) {
                if (primary[i] != null) {
                    result[i] = primary[i].clone();
                }
            }
        }
        
        // Fill empty slots from secondary
        if (secondary != null) {
            // Slots are filled index for index, only where primary left nothing. For example,
            // primary [A, null], secondary [B, C] and size 3 give [A, C, null].
            for (int i = 0; i < targetSize && i < secondary.length; i++) {
                if (result[i] == null && secondary[i] != null) {
                    result[i] = secondary[i].clone();
                }
            }
        }
        
        return result;
    }
}
