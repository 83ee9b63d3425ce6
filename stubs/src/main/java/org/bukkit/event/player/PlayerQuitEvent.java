/* Stand-in for the Bukkit API's PlayerQuitEvent (no server can run here): fired while the leaving player is still online. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
