/* Stand-in for the Bukkit API's World (no server can run here): the one world "world", its folder and dropped items.
   Implemented by the stand-in server's CraftWorld. */
package org.bukkit;

import java.io.File;

import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    File getWorldFolder();

    /** Drops a copy of the item on the ground (the stand-in server prints it). */
    void dropItemNaturally(Location location, ItemStack item);
}
