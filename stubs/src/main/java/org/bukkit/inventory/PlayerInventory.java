/* Stand-in for the Bukkit API's PlayerInventory (no server can run here): 41 slots, 0-8 hotbar, 9-35 storage,
   36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand; plus the held hotbar slot. */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The held item, an AIR stack when the hand is empty. */
    @Deprecated
    ItemStack getItemInHand();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
