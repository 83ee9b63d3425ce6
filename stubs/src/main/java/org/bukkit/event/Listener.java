/* Stand-in for the Bukkit API's Listener (no server can run here): marks a class holding @EventHandler methods. */
package org.bukkit.event;

public interface Listener {
}
