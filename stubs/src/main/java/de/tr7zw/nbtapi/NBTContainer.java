/* Stand-in for NBT-API's NBTContainer (the library is not served): a standalone compound, not tied to a file or an item. */
package de.tr7zw.nbtapi;

import net.kyori.adventure.nbt.CompoundBinaryTag;

public class NBTContainer extends NBTCompound {
    public NBTContainer() {
    }

    NBTContainer(CompoundBinaryTag tag) {
        super(tag);
    }
}
