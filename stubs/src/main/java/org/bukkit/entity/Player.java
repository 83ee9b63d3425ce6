/* Stand-in for the Bukkit API's Player (no server can run here): only the members the plug-in and the other
   stand-ins call. Implemented by the stand-in server's CraftPlayer. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Resends the inventory to the client (nothing to do in the stand-in). */
    void updateInventory();
}
