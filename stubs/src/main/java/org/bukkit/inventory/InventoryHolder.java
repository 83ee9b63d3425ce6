/* Stand-in for the Bukkit API's InventoryHolder (no server can run here): what owns an inventory. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
