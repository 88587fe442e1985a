package eu.raldelin.justapi.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Entity-bound scheduling that works the same on Paper and Folia: both servers run an
 * entity's tasks on the thread that owns it.
 */
public final class Schedulers {

    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private Schedulers() {
    }

    /** Handle over a repeating task. */
    public static final class Repeating {
        private final ScheduledTask task;

        private Repeating(ScheduledTask task) {
            this.task = task;
        }

        public void cancel() {
            if (task != null) task.cancel();
        }
    }

    /** @return whether the server runs Folia's regionised scheduler. */
    public static boolean isFolia() {
        return FOLIA;
    }

    /** Runs {@code task} on the entity's scheduler; dropped if the entity is gone. */
    public static void entity(Plugin plugin, Entity entity, Runnable task) {
        entity.getScheduler().run(plugin, t -> task.run(), null);
    }

    /** Runs {@code task} on the entity's scheduler every {@code period} ticks after {@code delay}. */
    public static Repeating entityRepeating(Plugin plugin, Entity entity, Runnable task, long delay, long period) {
        return new Repeating(entity.getScheduler().runAtFixedRate(plugin, t -> task.run(), null,
                Math.max(1L, delay), Math.max(1L, period)));
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
