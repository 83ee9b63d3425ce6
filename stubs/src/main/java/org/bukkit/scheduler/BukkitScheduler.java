/* Stand-in for the Bukkit API's BukkitScheduler (no server can run here): tasks on the main thread's ticks (20 a
   second) and on an async pool. Delays and periods are in ticks; a delay of 0 means the next tick (or at once for
   async tasks). Implemented by the stand-in server's CraftScheduler. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
