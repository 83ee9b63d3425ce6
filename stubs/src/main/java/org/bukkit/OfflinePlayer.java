/* Stand-in for the Bukkit API's OfflinePlayer (no server can run here): a player known by name and UUID,
   online or not. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
