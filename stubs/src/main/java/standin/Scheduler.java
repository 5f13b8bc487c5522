// Stand-in for the Paper server: not part of the API the plug-in sees.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks by tick: sync ones run on the main thread at their tick, async ones on a pool thread. */
final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private long tick, ids;

    Scheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final boolean isAsync;
        final long period, id;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean isAsync, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.isAsync = isAsync;
            this.period = period;
            this.id = ids++;
            this.due = tick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }

        void run() {
            if (cancelled || !plugin.isEnabled()) return;
            try {
                body.run();
            } catch (Throwable e) {
                server.error("Task of " + plugin.getName() + " generated an exception", e);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable body, boolean isAsync, long delay, long period) {
        // Throws IllegalStateException here; Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, isAsync, delay, period);
        queue.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, false, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; Paper treats it as no repeat and runs the
        // task once.
        return add(plugin, task, true, delay, Math.max(1, period));
    }

    @Override public synchronized void cancelTasks(Plugin plugin) {
        queue.removeIf(t -> {
            if (t.plugin == plugin) t.cancel();
            return t.plugin == plugin;
        });
    }

    /** One tick, on the main thread: the tasks due run in order (a repeating one is queued again). */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            while (!queue.isEmpty() && queue.peek().due <= tick) due.add(queue.poll());
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.isAsync) async.execute(t::run);
            else t.run();
            if (t.period > 0) synchronized (this) {
                if (!t.cancelled) {
                    t.due = tick + t.period;
                    queue.add(t);
                }
            }
        }
    }

    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
