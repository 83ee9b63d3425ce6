/* Stand-in for the Bukkit API's InventoryType (no server can run here): the kinds of inventory the stand-in server makes. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST("Chest"), PLAYER("Player"), CRAFTING("Crafting"), CREATIVE("Creative"), ENDER_CHEST("Ender Chest");

    private final String title;

    InventoryType(String title) {
        this.title = title;
    }

    public String getDefaultTitle() {
        return title;
    }
}
