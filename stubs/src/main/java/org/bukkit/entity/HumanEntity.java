/* Stand-in for the Bukkit API's HumanEntity (no server can run here): who clicks in and closes inventory views.
   Implemented by the stand-in server's CraftPlayer. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    String getName();

    @Override
    UUID getUniqueId();

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    /** Opens a view of the inventory above the player's own, closing the one open before (close event). */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open view (close event); the player's own CRAFTING view is then the open one. */
    void closeInventory();

    InventoryView getOpenInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);
}
