/* Stand-in for the Bukkit API's OfflinePlayer (no server can run here): a player known by name and UUID,
   online or not. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    /** True when the player has a data file (has played on this server). */
    boolean hasPlayedBefore();
}
