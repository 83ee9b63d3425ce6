/* Stand-in for the Bukkit API's InventoryType (no server can run here): the kinds of inventory the stand-in server makes. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"), PLAYER(41, "Player"), CRAFTING(5, "Crafting"), CREATIVE(9, "Creative"),
    ENDER_CHEST(27, "Ender Chest");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }
}
