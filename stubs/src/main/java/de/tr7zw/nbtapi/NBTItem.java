/* Stand-in for NBT-API's NBTItem (the library is not served): only the static conversions SeekInventory calls,
   built on the stand-in server's CraftItemStack.save/load. */
package de.tr7zw.nbtapi;

import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

public final class NBTItem {
    private NBTItem() {
    }

    /** The item the compound describes ({id, Count, tag}); throws on a compound that is not an item. */
    public static ItemStack convertNBTtoItem(NBTCompound compound) {
        return CraftItemStack.load(compound.toTag());
    }

    /** The item as a standalone compound. */
    public static NBTContainer convertItemtoNBT(ItemStack item) {
        return new NBTContainer(CraftItemStack.save(item));
    }
}
