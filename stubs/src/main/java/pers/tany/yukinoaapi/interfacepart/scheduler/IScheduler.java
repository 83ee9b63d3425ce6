/* Stand-in for YukinoaAPI's IScheduler (the library is not served): only the members SeekInventory calls.
   This server is not Folia, so every "region" is the main thread and all of it runs on Bukkit's scheduler. */
package pers.tany.yukinoaapi.interfacepart.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class IScheduler {
    private IScheduler() {
    }

    /** A scheduled task; a timer hands its own Task to its callback. */
    public static final class Task {
        private volatile BukkitTask bukkitTask;
        private volatile boolean cancelled;

        private Task() {
        }

        private Task bind(BukkitTask task) {
            bukkitTask = task;
            if (cancelled) task.cancel();
            return this;
        }

        public void cancel() {
            cancelled = true;
            BukkitTask task = bukkitTask;
            if (task != null) task.cancel();
        }
    }

    public static boolean isFolia() {
        return false;
    }

    /** Whether the current thread may touch the entity: on this server, the main thread. */
    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return Bukkit.isPrimaryThread();
    }

    public static Task runAsync(Plugin plugin, Runnable task) {
        return new Task().bind(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    public static Task runGlobal(Plugin plugin, Runnable task) {
        return new Task().bind(Bukkit.getScheduler().runTask(plugin, task));
    }

    /** Runs on the entity's thread (the main thread) on the next tick; nothing if the entity has left by then. */
    public static Task runAtEntity(Plugin plugin, Entity entity, Runnable task) {
        return new Task().bind(Bukkit.getScheduler().runTask(plugin, () -> {
            if (present(entity)) task.run();
        }));
    }

    public static Task runAtEntityLater(Plugin plugin, Entity entity, Runnable task, long delay) {
        return runAtEntityLater(plugin, entity, task, null, delay);
    }

    /** Runs the task after the delay; if the entity has left by then, runs {@code retired} instead (when given). */
    public static Task runAtEntityLater(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delay) {
        return new Task().bind(Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (present(entity)) task.run();
            else if (retired != null) retired.run();
        }, Math.max(1L, delay)));
    }

    public static Task runGlobalTimer(Plugin plugin, Consumer<Task> task, long delay, long period) {
        Task handle = new Task();
        return handle.bind(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!handle.cancelled) task.accept(handle);
        }, delay, period));
    }

    public static Task runAsyncTimer(Plugin plugin, Consumer<Task> task, long delay, long period) {
        Task handle = new Task();
        return handle.bind(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (!handle.cancelled) task.accept(handle);
        }, delay, period));
    }

    /** A timer on the entity's thread; it stops by itself once the entity has left. */
    public static Task runAtEntityTimer(Plugin plugin, Entity entity, Consumer<Task> task, long delay, long period) {
        Task handle = new Task();
        return handle.bind(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (handle.cancelled) return;
            if (present(entity)) task.accept(handle);
            else handle.cancel();
        }, Math.max(1L, delay), period));
    }

    private static boolean present(Entity entity) {
        return !(entity instanceof Player player) || player.isOnline();
    }
}
