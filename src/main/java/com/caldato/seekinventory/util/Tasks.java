/*
 * Small scheduling helper shared by the views and commands: runs work for a player on the thread
 * that owns that player, at once when the caller is already there.
 */
package com.caldato.seekinventory.util;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public final class Tasks {
    private Tasks() {
    }

    /**
     * Runs the task on the current thread when it owns the player (the main thread on a regular
     * server, the player's region on Folia); otherwise hands it to the player's entity scheduler,
     * which runs it on a later tick and skips it if the player has left by then.
     */
    public static void atEntityNow(Plugin plugin, Player player, Runnable task) {
        if (IScheduler.isOwnedByCurrentRegion(player)) {
            task.run();
        } else {
            IScheduler.runAtEntity(plugin, player, task);
        }
    }
}
