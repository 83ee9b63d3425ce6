/* Stand-in for YukinoaAPI's IInventoryItem (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.interfacepart.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import pers.tany.yukinoaapi.interfacepart.item.IItem;

public final class IInventoryItem {
    private IInventoryItem() {
    }

    /** The total amount of the items in the inventory that are similar to {@code item} (same type and meta). */
    public static int hasAmount(Inventory inventory, ItemStack item) {
        int total = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (!IItem.isEmpty(stack) && stack.isSimilar(item)) total += stack.getAmount();
        }
        return total;
    }
}
