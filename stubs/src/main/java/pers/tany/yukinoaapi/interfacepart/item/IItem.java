/* Stand-in for YukinoaAPI's IItem (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.interfacepart.item;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class IItem {
    private IItem() {
    }

    /** Null, air, or an amount of zero or less. */
    public static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    public static boolean isEmptyHand(Player player) {
        return isEmpty(player.getInventory().getItemInHand());
    }

    /** The display name if the item has one, else the material's name. */
    public static String getName(ItemStack item) {
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) return meta.getDisplayName();
        return item.getType().name();
    }
}
