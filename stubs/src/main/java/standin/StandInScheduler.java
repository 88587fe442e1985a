// Stand-in for Paper's global-region, entity and async schedulers: tick tasks run inside StandInServer.tick, async ones on a small pool.
package standin;

import com.destroystokyo.paper.exception.ServerPluginException;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Queues global and entity tasks for runDue, which StandInServer's tick calls, and runs async
 * tasks on a four-thread daemon pool. Every kind of task shares Task's state machine for running
 * and cancelling.
 */
public class StandInScheduler {
    private final StandInServer server;
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> active = new ArrayList<>();
    private final Queue<Task> asyncTasks = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService pool;
    final GlobalRegionScheduler global = new Global();
    final AsyncScheduler async = new Async();

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "StandIn Async #" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    EntityScheduler entityScheduler(StandInEntity entity) { return new ForEntity(entity); }

    /** One scheduled task, on the tick loop (entity may be null for global tasks) or on the async pool. */
    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Runnable retired;
        final StandInEntity entity;
        final long period;
        final boolean async;
        long nextTick;
        volatile Future<?> future;
        volatile ExecutionState state = ScheduledTask.ExecutionState.IDLE;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, StandInEntity entity, long delay, long period, boolean async) {
            // Paper throws IllegalPluginAccessException in this case rather than
            // IllegalStateException.
            if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.plugin = plugin; this.body = body; this.retired = retired; this.entity = entity; this.period = period; this.async = async;
            this.nextTick = server.currentTick() + Math.max(1, delay);
        }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public boolean isRepeatingTask() { return period > 0; }
        @Override public ExecutionState getExecutionState() { return state; }

        @Override public synchronized CancelledState cancel() {
            switch (state) {
                case IDLE: state = ScheduledTask.ExecutionState.CANCELLED; if (future != null) future.cancel(false); return CancelledState.CANCELLED_BY_CALLER;
                case RUNNING:
                    if (period <= 0) return CancelledState.RUNNING;
                    state = ExecutionState.CANCELLED_RUNNING; if (future != null) future.cancel(false); return CancelledState.NEXT_RUNS_CANCELLED;
                case CANCELLED_RUNNING: return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                case CANCELLED: return CancelledState.CANCELLED_ALREADY;
                default: return CancelledState.ALREADY_EXECUTED;
            }
        }

        /** Runs once; false when the task is done. */
        boolean runOnce() {
            synchronized (this) {
                if (state != ScheduledTask.ExecutionState.IDLE) return false;
                state = ExecutionState.RUNNING;
            }
            try {
                body.accept(this);
            } catch (Throwable t) {
                report(plugin, "Task of " + plugin.getName() + " generated an exception", t);
            }
            synchronized (this) {
                if (state == ExecutionState.CANCELLED_RUNNING) { state = ScheduledTask.ExecutionState.CANCELLED; return false; }
                if (period > 0) { state = ScheduledTask.ExecutionState.IDLE; return true; }
                state = ScheduledTask.ExecutionState.FINISHED;
                return false;
            }
        }

        Task submit() {
            if (async) {
                asyncTasks.add(this);
                asyncTasks.removeIf(t -> t.state == ScheduledTask.ExecutionState.FINISHED || t.state == ScheduledTask.ExecutionState.CANCELLED);
            } else incoming.add(this);
            return this;
        }
    }

    void report(Plugin plugin, String message, Throwable t) {
        plugin.getLogger().log(java.util.logging.Level.SEVERE, message, t);
        server.plugins().reportException(new ServerPluginException(message, t, plugin));
    }

    /** Runs the tick tasks due at this tick; called by StandInServer.tick on the tick thread. */
    void runDue(long tick) {
        for (Task t; (t = incoming.poll()) != null; ) active.add(t);
        List<Task> due = new ArrayList<>();
        for (Task t : active) if (t.nextTick <= tick) due.add(t);
        for (Task t : due) {
            boolean again;
            if (t.state == ScheduledTask.ExecutionState.CANCELLED) again = false;
            else if (t.entity != null && !t.entity.isValid()) {
                retire(t);
                again = false;
            } else again = t.runOnce();
            if (again) t.nextTick = tick + t.period;
            else active.remove(t);
        }
    }

    private void retire(Task t) {
        synchronized (t) { if (t.state != ScheduledTask.ExecutionState.IDLE) return; t.state = ScheduledTask.ExecutionState.FINISHED; }
        if (t.retired == null) return;
        try { t.retired.run(); } catch (Throwable e) { report(t.plugin, "Retired callback of " + t.plugin.getName() + " generated an exception", e); }
    }

    /** Cancels every task (tick and async) of the plugin, or of all plugins when null. */
    void cancelAll(Plugin plugin) {
        for (Task t : new ArrayList<>(incoming)) if (plugin == null || t.plugin == plugin) t.cancel();
        for (Task t : new ArrayList<>(active)) if (plugin == null || t.plugin == plugin) t.cancel();
        for (Task t : asyncTasks) if (plugin == null || t.plugin == plugin) t.cancel();
    }

    void shutdown() {
        cancelAll(null);
        pool.shutdown();
        try { pool.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        pool.shutdownNow();
    }

    private final class Global implements GlobalRegionScheduler {
        @Override public void execute(Plugin p, Runnable r) { run(p, t -> r.run()); }
        @Override public ScheduledTask run(Plugin p, Consumer<ScheduledTask> task) { return runDelayed(p, task, 1); }
        /**
         * A delay below 1 is raised to 1 here, and runAtFixedRate raises a period below 1 to 1.
         * Paper's global scheduler instead throws IllegalArgumentException for a delay or period
         * of 0 or less.
         */
        @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, long delay) { return new Task(p, task, null, null, delay, 0, false).submit(); }
        @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, long delay, long period) {
            return new Task(p, task, null, null, delay, Math.max(1, period), false).submit();
        }
        @Override public void cancelTasks(Plugin p) {
            for (Task t : new ArrayList<>(incoming)) if (t.plugin == p && t.entity == null) t.cancel();
            for (Task t : new ArrayList<>(active)) if (t.plugin == p && t.entity == null) t.cancel();
        }
    }

    private final class ForEntity implements EntityScheduler {
        private final StandInEntity entity;
        ForEntity(StandInEntity entity) { this.entity = entity; }

        @Override public boolean execute(Plugin p, Runnable run, Runnable retired, long delay) {
            return runDelayed(p, t -> run.run(), retired, delay) != null;
        }
        @Override public ScheduledTask run(Plugin p, Consumer<ScheduledTask> task, Runnable retired) { return runDelayed(p, task, retired, 1); }
        @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, Runnable retired, long delay) {
            return entity.isValid() ? new Task(p, task, retired, entity, delay, 0, false).submit() : null;
        }
        @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
            return entity.isValid() ? new Task(p, task, retired, entity, delay, Math.max(1, period), false).submit() : null;
        }
    }

    private final class Async implements AsyncScheduler {
        @Override public ScheduledTask runNow(Plugin p, Consumer<ScheduledTask> task) { return runDelayed(p, task, 0, TimeUnit.MILLISECONDS); }

        /**
         * A negative delay becomes 0 here, and runAtFixedRate raises a period below 1 to 1.
         * Paper's async scheduler throws IllegalArgumentException for such values instead.
         */
        @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            Task t = new Task(p, task, null, null, 0, 0, true).submit();
            t.future = pool.schedule(t::runOnce, Math.max(0, delay), unit);
            return t;
        }

        @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
            Task t = new Task(p, task, null, null, 0, Math.max(1, period), true).submit();
            t.future = pool.scheduleAtFixedRate(() -> { if (!t.runOnce()) throw new java.util.concurrent.CancellationException(); },
                    Math.max(0, delay), Math.max(1, period), unit);
            return t;
        }

        @Override public void cancelTasks(Plugin p) { for (Task t : asyncTasks) if (t.plugin == p) t.cancel(); }
    }
}
