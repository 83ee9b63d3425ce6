/* Stand-in for the Bukkit API's InventoryAction (no server can run here): what a click would do to the slot and cursor. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR, DROP_ALL_CURSOR,
    DROP_ONE_CURSOR, DROP_ALL_SLOT, DROP_ONE_SLOT, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, CLONE_STACK, COLLECT_TO_CURSOR,
    UNKNOWN
}
