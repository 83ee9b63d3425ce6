/* Stand-in for the Bukkit API's Inventory (no server can run here): a fixed number of slots holding items.
   Implemented by the stand-in server's CraftInventory. Empty slots read as null. */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    /** Stores a copy of the item; null, AIR or an amount of 0 empties the slot. */
    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void clear();

    /** Adds items to similar stacks first, then to empty slots; returns what did not fit, keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    boolean contains(Material material);

    InventoryHolder getHolder();

    InventoryType getType();
}
