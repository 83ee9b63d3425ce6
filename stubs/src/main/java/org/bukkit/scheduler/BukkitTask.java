/* Stand-in for the Bukkit API's BukkitTask (no server can run here): a scheduled task that can be cancelled. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
