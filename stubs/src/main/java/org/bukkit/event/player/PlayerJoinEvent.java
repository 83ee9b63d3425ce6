/* Stand-in for the Bukkit API's PlayerJoinEvent (no server can run here): fired once a joining player is online. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
