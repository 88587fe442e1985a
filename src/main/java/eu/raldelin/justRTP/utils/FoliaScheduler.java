/*
 * Routes the plugin's scheduling through Paper's global-region, async and entity schedulers, all
 * under this one plugin. Every delay and period is raised to at least one tick. Delayed and
 * repeating tasks come back wrapped as CancellableTask, so callers can cancel them without
 * touching Paper's ScheduledTask.
 */
package eu.raldelin.justRTP.utils;

import eu.raldelin.justRTP.utils.task.CancellableTask;
import eu.raldelin.justapi.scheduler.Schedulers;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's scheduling through Paper's global-region, entity and async schedulers, which
 * Paper and Folia both provide.
 */
public class FoliaScheduler {

    private final Plugin plugin;

    public FoliaScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    public static boolean isFolia() {
        return Schedulers.isFolia();
    }

    /** Runs on the global region on its next tick. */
    public void runNow(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    public CancellableTask runLater(Runnable task, long ticks) {
        // A request of 0 or fewer ticks still waits one tick. For example, runLater(task, 0) runs
        // on the next tick.
        return wrap(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1L, ticks)));
    }

    public CancellableTask runTimer(Runnable task, long delay, long period) {
        return wrap(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(1L, delay), Math.max(1L, period)));
    }

    public void runAsync(Runnable task) {
        // This starts at once on the async scheduler, off any region thread, so the task must not
        // touch world or entity state directly.
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    /** Runs on the entity's own scheduler; dropped if the entity is gone. */
    public void runAtEntity(Entity entity, Runnable task) {
        entity.getScheduler().run(plugin, t -> task.run(), null);
    }

    public CancellableTask runAtEntityLater(Entity entity, Runnable task, long ticks) {
        // The null retired callback means the task is silently skipped if the entity is removed
        // before it fires.
        return wrap(entity.getScheduler().runDelayed(plugin, t -> task.run(), null, Math.max(1L, ticks)));
    }

    public CancellableTask runTimerAtEntity(Entity entity, Runnable task, long delay, long period) {
        return wrap(entity.getScheduler().runAtFixedRate(plugin, t -> task.run(), null,
                Math.max(1L, delay), Math.max(1L, period)));
    }

    /**
     * The entity scheduler returns null when the entity is already retired. A null task therefore
     * reads as cancelled, and cancel does nothing.
     */
    private static CancellableTask wrap(ScheduledTask task) {
        return new CancellableTask() {
            @Override
            public void cancel() {
                if (task != null) task.cancel();
            }

            @Override
            public boolean isCancelled() {
                return task == null || task.isCancelled();
            }
        };
    }
}
