/* Stand-in for the Bukkit API's BukkitTask (no server can run here): a scheduled task that can be cancelled. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    void cancel();
}
