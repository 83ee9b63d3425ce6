/* Stand-in for the Bukkit API's InventoryView (no server can run here): what a player has open, a top inventory above
   the player's own. Raw slots count the top inventory first (0..top size-1), then the player's storage slots 9-35,
   then the hotbar 0-8, as a real server lays a chest window out. With no window open the view is the player's own
   CRAFTING view: raw 0-4 crafting grid, 5-8 helmet..boots (39..36), 9-35 storage, 36-44 hotbar, 45 off hand. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final String title;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    private boolean crafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    public int countSlots() {
        return crafting() ? 46 : top.getSize() + 36;
    }

    /** The inventory a raw slot belongs to, or null when the raw slot is outside the view. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        if (crafting()) {
            return rawSlot < 5 ? top : bottom;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot number inside getInventory(rawSlot). */
    public int convertSlot(int rawSlot) {
        if (crafting()) {
            if (rawSlot < 5) {
                return rawSlot;
            }
            if (rawSlot < 9) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot < 36) {
                return rawSlot;
            }
            if (rawSlot < 45) {
                return rawSlot - 36;
            }
            return rawSlot == 45 ? 40 : -1;
        }
        int size = top.getSize();
        if (rawSlot < size) {
            return rawSlot;
        }
        int i = rawSlot - size;
        if (i < 27) {
            return i + 9;
        }
        return i < 36 ? i - 27 : -1;
    }
}
