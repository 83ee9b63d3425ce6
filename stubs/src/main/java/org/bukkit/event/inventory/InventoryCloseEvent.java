/* Stand-in for the Bukkit API's InventoryCloseEvent (no server can run here): fired when a player's open view closes. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }

    public final HumanEntity getPlayer() {
        return transaction.getPlayer();
    }
}
