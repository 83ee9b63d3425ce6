/* Stand-in for YukinoaAPI's ISerializer (the library is not served): only the members SeekInventory calls.
   An inventory becomes {Size, Items:[{Slot, id, Count, tag}]} in gzip NBT, Base64-encoded (so never a '|'). */
package pers.tany.yukinoaapi.interfacepart.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import pers.tany.yukinoaapi.interfacepart.item.IItem;

public final class ISerializer {
    private ISerializer() {
    }

    /** Every non-empty slot of the inventory (type, amount, name, lore, …) as text. */
    public static String serializerInventory(Inventory inventory) {
        ListBinaryTag.Builder<CompoundBinaryTag> items = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!IItem.isEmpty(item)) items.add(CraftItemStack.save(item).putInt("Slot", slot));
        }
        CompoundBinaryTag root = CompoundBinaryTag.builder()
                .putInt("Size", inventory.getSize())
                .put("Items", items.build())
                .build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            BinaryTagIO.writer().write(root, out, BinaryTagIO.Compression.GZIP);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Replaces the inventory's contents by the serialized ones; saved slots beyond the inventory's size are dropped.
     * Throws IllegalArgumentException (and leaves the inventory as it was) when the text is not a serialized inventory.
     */
    public static void deserializerInventory(Inventory inventory, String data) {
        CompoundBinaryTag root;
        try {
            byte[] bytes = Base64.getDecoder().decode(data.trim());
            root = BinaryTagIO.reader().read(new ByteArrayInputStream(bytes), BinaryTagIO.Compression.GZIP);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("not a serialized inventory: " + e, e);
        }
        ItemStack[] contents = new ItemStack[inventory.getSize()];
        for (BinaryTag tag : root.getList("Items", BinaryTagTypes.COMPOUND)) {
            CompoundBinaryTag item = (CompoundBinaryTag) tag;
            int slot = item.getInt("Slot", -1);
            if (slot >= 0 && slot < contents.length) contents[slot] = CraftItemStack.load(item.remove("Slot"));
        }
        for (int slot = 0; slot < contents.length; slot++) inventory.setItem(slot, contents[slot]);
    }
}
