/* Stand-in for the Bukkit API's InventoryDragEvent (no server can run here): the cursor stack spread over raw slots.
   The stand-in server puts the new items in place only when no listener cancelled it. */
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Map<Integer, ItemStack> newItems;
    private final ItemStack oldCursor;
    private ItemStack cursor;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = Collections.unmodifiableMap(new LinkedHashMap<>(newItems));
        this.oldCursor = oldCursor;
        this.cursor = newCursor;
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }

    /** Raw slot to the stack it will hold. */
    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public ItemStack getOldCursor() {
        return oldCursor == null ? null : oldCursor.clone();
    }

    /** What the cursor holds after the drag. */
    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
