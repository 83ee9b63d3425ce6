/* Stand-in for NBT-API's NBTCompound (the library is not served): only the members SeekInventory calls.
   A mutable tree kept in memory (child compounds and compound lists are live objects, other values immutable
   adventure-nbt tags), converted from and to adventure-nbt's CompoundBinaryTag. */
package de.tr7zw.nbtapi;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public class NBTCompound {
    /** Values: NBTCompound, NBTCompoundList, or any other (immutable) BinaryTag. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    NBTCompound() {
    }

    NBTCompound(CompoundBinaryTag tag) {
        readFrom(tag);
    }

    /** Replaces the contents by the tag's. */
    void readFrom(CompoundBinaryTag tag) {
        values.clear();
        for (String key : tag.keySet()) values.put(key, wrap(tag.get(key)));
    }

    private static Object wrap(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag c) return new NBTCompound(c);
        if (tag instanceof ListBinaryTag l && l.size() > 0 && l.elementType() == BinaryTagTypes.COMPOUND) {
            NBTCompoundList list = new NBTCompoundList();
            for (BinaryTag element : l) list.items.add(new NBTCompound((CompoundBinaryTag) element));
            return list;
        }
        return tag;
    }

    /** This compound as an adventure-nbt tag. */
    CompoundBinaryTag toTag() {
        Map<String, BinaryTag> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof NBTCompound c ? c.toTag() : v instanceof NBTCompoundList l ? l.toTag() : (BinaryTag) v);
        }
        return CompoundBinaryTag.from(out);
    }

    /** The list of compounds under the key, created empty if absent. */
    public NBTCompoundList getCompoundList(String name) {
        Object v = values.get(name);
        if (v instanceof NBTCompoundList list) return list;
        if (v != null && !(v instanceof ListBinaryTag l && l.size() == 0)) {
            throw new IllegalStateException("'" + name + "' is not a list of compounds");
        }
        NBTCompoundList list = new NBTCompoundList();
        values.put(name, list);
        return list;
    }

    /** The compound under the key, or null if absent (or not a compound). */
    public NBTCompound getCompound(String name) {
        return values.get(name) instanceof NBTCompound c ? c : null;
    }

    /** The compound under the key, created empty if absent. */
    public NBTCompound addCompound(String name) {
        NBTCompound existing = getCompound(name);
        if (existing != null) return existing;
        NBTCompound created = new NBTCompound();
        values.put(name, created);
        return created;
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public void removeKey(String key) {
        values.remove(key);
    }

    public Set<String> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    /** The byte under the key; 0 if absent or not a number. */
    public Byte getByte(String key) {
        return values.get(key) instanceof NumberBinaryTag n ? n.byteValue() : 0;
    }

    public void setByte(String key, Byte value) {
        values.put(key, ByteBinaryTag.byteBinaryTag(value));
    }

    /** The int under the key; 0 if absent or not a number. */
    public Integer getInteger(String key) {
        return values.get(key) instanceof NumberBinaryTag n ? n.intValue() : 0;
    }

    public void setInteger(String key, Integer value) {
        values.put(key, IntBinaryTag.intBinaryTag(value));
    }

    public void setString(String key, String value) {
        values.put(key, StringBinaryTag.stringBinaryTag(value));
    }

    /** Copies every key of the other compound into this one; compounds on both sides merge, other values are replaced. */
    public void mergeCompound(NBTCompound other) {
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            Object mine = values.get(e.getKey());
            if (mine instanceof NBTCompound c && e.getValue() instanceof NBTCompound o) c.mergeCompound(o);
            else values.put(e.getKey(), copy(e.getValue()));
        }
    }

    /** A deep copy of a stored value. */
    static Object copy(Object v) {
        if (v instanceof NBTCompound c) return new NBTCompound(c.toTag());
        if (v instanceof NBTCompoundList l) {
            NBTCompoundList copy = new NBTCompoundList();
            for (NBTCompound c : l) copy.items.add(new NBTCompound(c.toTag()));
            return copy;
        }
        return v;
    }
}
