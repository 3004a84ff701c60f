// Stand-in of the Paper API: only what the plug-ins call, written from their callers.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Tasks counted in ticks of the main thread (20 a second); synchronous ones run on it in tick, then
 * scheduling order, asynchronous ones on a thread pool.
 */
public class BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Scheduler async " + threads.incrementAndGet()); t.setDaemon(true); return t; });
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 1, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(queue)) if (task.owner == plugin) task.cancel();
    }

    /** Stand-in: the ticks run so far (item cooldowns count them). */
    public synchronized long currentTick() { return tick; }

    /** Stand-in: the host's main thread advances one tick and runs what is due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++tick;
            while (!queue.isEmpty() && queue.peek().due <= now) due.add(queue.poll());
            for (Task task : due) if (task.period > 0 && !task.cancelled) { task.due = now + task.period; queue.add(task); }
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.async) pool.execute(task::run); else task.run();
        }
    }

    /** Stand-in: stops the pool at server stop, letting running tasks finish for a few seconds. */
    public void shutdown() {
        synchronized (this) { queue.clear(); }
        pool.shutdown();
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    }

    private BukkitTask schedule(Plugin plugin, Runnable work, boolean async, long delay, long period) {
        // A disabled plug-in gets IllegalStateException here, where the server's scheduler throws
        // IllegalPluginAccessException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, work, async, period);
        // An asynchronous task with no delay and no period goes to the pool at once, without
        // waiting for the next tick as the server's scheduler does.
        if (async && delay <= 0 && period == 0) { pool.execute(task::run); return task; }
        synchronized (this) { task.due = tick + Math.max(1, delay); queue.add(task); }
        return task;
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable work;
        private final boolean async;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable work, boolean async, long period) { this.owner = owner; this.work = work; this.async = async; this.period = period; }

        private void run() {
            try { work.run(); }
            catch (Throwable failure) { owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", failure); }
        }

        @Override public void cancel() { cancelled = true; synchronized (BukkitScheduler.this) { queue.remove(this); } }
    }
}
