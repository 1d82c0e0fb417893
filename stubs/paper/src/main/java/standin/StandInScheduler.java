// Stand-in for Paper's scheduler: a main thread ticking 20 times a second for sync tasks and a pool for
// async ones; in manual mode (tests) every task runs on the thread that calls tick().
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps one list of tasks, each with the tick it is next due, guarded by a lock on that list.
 * tick() advances the count, drops cancelled tasks and one-shot tasks once taken, then runs the
 * due ones outside the lock: sync ones on the calling thread, async ones in the cached pool unless
 * manual. A delay below one tick still waits one tick, and a due task whose plugin is disabled is
 * skipped.
 */
final class StandInScheduler implements BukkitScheduler {
    private final boolean manual;
    private final Logger logger;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    StandInScheduler(boolean manual, Logger logger) {
        this.manual = manual;
        this.logger = logger;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long period;
        final boolean async;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period, boolean async) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.async = async;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return !async; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }

        void run() {
            if (cancelled || !owner.isEnabled()) {
                return;
            }
            try {
                body.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    long currentTick() {
        synchronized (tasks) {
            return currentTick;
        }
    }

    /** Runs one tick: every due task, the sync ones on this thread. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                    task.nextTick = task.period > 0 ? currentTick + task.period : Long.MAX_VALUE;
                }
            }
            tasks.removeIf(t -> t.nextTick == Long.MAX_VALUE);
        }
        for (Task task : due) {
            if (task.async && !manual) {
                pool.execute(task::run);
            } else {
                task.run();
            }
        }
    }

    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        Task task = new Task(plugin, body, delay, period, async);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, 0, false); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, 0, false); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period), false); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, 0, 0, true); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, delay, 0, true); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period), true); }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.stream().filter(t -> t.id == taskId).forEach(Task::cancel);
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
        }
    }
}
