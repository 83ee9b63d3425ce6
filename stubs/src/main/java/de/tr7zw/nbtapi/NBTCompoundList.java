/* Stand-in for NBT-API's NBTCompoundList (the library is not served): only the members SeekInventory calls.
   A live list of compounds inside its parent compound. */
package de.tr7zw.nbtapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class NBTCompoundList implements Iterable<NBTCompound> {
    final List<NBTCompound> items = new ArrayList<>();

    NBTCompoundList() {
    }

    ListBinaryTag toTag() {
        List<BinaryTag> tags = new ArrayList<>();
        for (NBTCompound c : items) tags.add(c.toTag());
        return ListBinaryTag.from(tags);
    }

    public int size() {
        return items.size();
    }

    public NBTCompound get(int index) {
        return items.get(index);
    }

    public NBTCompound remove(int index) {
        return items.remove(index);
    }

    /** Appends a copy of the compound and returns the copy. */
    public NBTCompound addCompound(NBTCompound compound) {
        NBTCompound c = (NBTCompound) NBTCompound.copy(compound);
        items.add(c);
        return c;
    }

    @Override
    public Iterator<NBTCompound> iterator() {
        return items.iterator();
    }
}
