/* Stand-in for CraftBukkit's scheduler (no server can run here): sync tasks run on the server's main thread at
   their tick; async tasks run on a pool whose threads belong to the server's thread group. A delay of 0 means the
   next tick for a sync task and at once for an async one; a repeating async task is started by the tick, skipping a
   period while its previous run is still going. Tasks of a disabled plug-in are cancelled. */
package org.bukkit.craftbukkit.v1_20_R1;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftScheduler implements BukkitScheduler {
    private final CraftServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) ->
            a.nextRun != b.nextRun ? Long.compare(a.nextRun, b.nextRun) : Integer.compare(a.id, b.id));
    private final List<Task> all = new ArrayList<>();
    private final AtomicInteger asyncActive = new AtomicInteger();
    private final ExecutorService pool;
    private volatile long currentTick;

    CraftScheduler(CraftServer server, ThreadGroup group) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(group, r, "Craft Scheduler Thread - " + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean async;
        private final long period;
        private final AtomicBoolean running = new AtomicBoolean();
        private volatile boolean cancelled;
        private long nextRun;

        Task(Plugin owner, Runnable body, boolean async, long period) {
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (CraftScheduler.this) {
                queue.remove(this);
                all.remove(this);
            }
        }

        void runHere() {
            try {
                body.run();
            } catch (Throwable t) {
                server.printError("Task #" + id + " of " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // Bukkit throws its IllegalPluginAccessException for a disabled plug-in; this stub
            // throws IllegalStateException instead.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, async, period);
        synchronized (this) {
            all.add(task);
            if (async && delay <= 0) {
                startAsync(task);
                if (period > 0) {
                    task.nextRun = currentTick + period;
                    queue.add(task);
                }
            } else {
                task.nextRun = currentTick + Math.max(1, delay);
                queue.add(task);
            }
        }
        return task;
    }

    private void startAsync(Task task) {
        if (!task.running.compareAndSet(false, true)) {
            return;
        }
        asyncActive.incrementAndGet();
        try {
            pool.execute(() -> {
                try {
                    if (!task.cancelled) {
                        task.runHere();
                    }
                } finally {
                    task.running.set(false);
                    asyncActive.decrementAndGet();
                    if (task.period <= 0) {
                        synchronized (CraftScheduler.this) {
                            all.remove(task);
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            task.running.set(false);
            asyncActive.decrementAndGet();
        }
    }

    /** Runs on the main thread: starts every task due at this tick. */
    void heartbeat(long tick) {
        currentTick = tick;
        while (true) {
            Task task;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.nextRun > tick) {
                    return;
                }
                queue.poll();
                if (task.cancelled) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun = tick + task.period;
                    queue.add(task);
                } else if (!task.async) {
                    all.remove(task);
                }
            }
            if (task.async) {
                startAsync(task);
            } else {
                task.runHere();
            }
        }
    }

    /** True while an async task is queued or running. */
    boolean asyncBusy() {
        return asyncActive.get() > 0;
    }

    /** True when a one-shot task is due within the next `window` ticks. */
    synchronized boolean oneShotDueWithin(long window) {
        for (Task task : queue) {
            if (task.period <= 0 && !task.cancelled && task.nextRun <= currentTick + window) {
                return true;
            }
        }
        return false;
    }

    void shutdown() {
        synchronized (this) {
            for (Task task : new ArrayList<>(all)) {
                task.cancelled = true;
            }
            queue.clear();
            all.clear();
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 here, so the task repeats every tick. CraftBukkit turns only
        // a period of 0 into 1 and runs a task with a negative period once.
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }


    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // As in runTaskTimer, a negative period here repeats every tick instead of running the
        // task once as CraftBukkit does.
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    /** Cancels every task of the plug-in (when it is disabled). */
    void cancelTasks(Plugin plugin) {
        for (Task task : snapshot()) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    private synchronized List<Task> snapshot() {
        return new ArrayList<>(all);
    }
}
