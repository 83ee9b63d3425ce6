/* Stand-in for CraftBukkit's CraftInventory (no server can run here): slots holding copies of items, safe to use
   from async tasks (every method locks the inventory). getItem returns the stored stack itself, like a live mirror. */
package org.bukkit.craftbukkit.v1_20_R1.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;

    public CraftInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.items = new ItemStack[size];
    }

    /** Stand-in only: the title a view of this inventory shows. */
    public String getTitle() {
        return title;
    }

    /** How many leading slots addItem fills (a player's 0-35). */
    protected int storageSize() {
        return items.length;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack item = items[index];
        if (item != null && empty(item)) {
            items[index] = null;
            return null;
        }
        return item;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        if (index < 0 || index >= items.length) {
            throw new ArrayIndexOutOfBoundsException("Slot " + index + " outside 0.." + (items.length - 1));
        }
        items[index] = empty(item) ? null : item.clone();
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = getItem(i);
        }
        return copy;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(items, null);
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < toAdd.length; n++) {
            ItemStack item = toAdd[n];
            // Null, AIR and zero-amount stacks are skipped silently and never appear in the
            // leftover map; CraftBukkit's addItem throws IllegalArgumentException for a null
            // element.
            if (empty(item)) {
                continue;
            }
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int moved = Math.min(remaining, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    items[i] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    /**
     * A null material only yields false here; CraftBukkit's contains rejects a null material with
     * IllegalArgumentException.
     */
    @Override
    public synchronized boolean contains(Material material) {
        for (int i = 0; i < items.length; i++) {
            ItemStack item = getItem(i);
            if (item != null && item.getType() == material) {
                return true;
            }
        }
        return false;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public InventoryType getType() {
        return type;
    }
}
