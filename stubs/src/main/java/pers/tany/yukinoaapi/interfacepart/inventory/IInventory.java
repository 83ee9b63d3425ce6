/* Stand-in for YukinoaAPI's IInventory (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.interfacepart.inventory;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public final class IInventory {
    private IInventory() {
    }

    /** Opens the holder's inventory for the player. */
    public static void openInventory(InventoryHolder holder, Player player) {
        openInventory(holder.getInventory(), player);
    }

    /**
     * Opens the inventory for the player on the player's thread: now if this is it, else on its next tick (scheduled on
     * behalf of the first enabled plug-in, as YukinoaAPI itself is no plug-in here).
     */
    public static void openInventory(Inventory inventory, Player player) {
        Plugin owner = null;
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin.isEnabled()) {
                owner = plugin;
                break;
            }
        }
        if (owner == null || IScheduler.isOwnedByCurrentRegion(player)) player.openInventory(inventory);
        else IScheduler.runAtEntity(owner, player, () -> player.openInventory(inventory));
    }
}
