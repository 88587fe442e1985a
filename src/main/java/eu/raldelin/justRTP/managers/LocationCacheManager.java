package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.task.CancellableTask;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Per-world queues of safe spots found ahead of demand, each topped up in the background to the
 * size the {@link SmartCacheController} sets.
 */
public class LocationCacheManager {

    private static final long REFILL_PERIOD_TICKS = 40L;

    private final JustRTP plugin;
    private final SmartCacheController smartCache;
    private final Map<String, ConcurrentLinkedQueue<Location>> cache = new ConcurrentHashMap<>();
    /** Worlds with a search for the cache in flight; one at a time per world. */
    private final Set<String> filling = ConcurrentHashMap.newKeySet();
    private CancellableTask refillTask;

    public LocationCacheManager(JustRTP plugin) {
        this.plugin = plugin;
        this.smartCache = new SmartCacheController(plugin);
    }

    public void start() {
        stop();
        if (!plugin.getConfig().getBoolean("location_cache.enabled", true)) return;
        refillTask = plugin.getFoliaScheduler().runTimer(() -> {
            for (World world : Bukkit.getWorlds()) refill(world, true);
        }, REFILL_PERIOD_TICKS, REFILL_PERIOD_TICKS);
    }

    public void stop() {
        if (refillTask != null) refillTask.cancel();
        refillTask = null;
    }

    /** Re-reads the settings; cached spots may lie outside new radii, so they are dropped. */
    public void reload() {
        smartCache.load();
        cache.clear();
        start();
    }

    /** Takes the world's next cached spot, or null when its queue is empty. */
    public Location poll(World world) {
        ConcurrentLinkedQueue<Location> queue = cache.get(world.getName());
        Location spot = queue == null ? null : queue.poll();
        if (spot != null) smartCache.recordConsumption(world.getName());
        return spot;
    }

    public int getTotalCachedLocations() {
        int total = 0;
        for (ConcurrentLinkedQueue<Location> queue : cache.values()) total += queue.size();
        return total;
    }

    /** Tops the world's queue up now, from terrain that pre-generation has made: chunks that exist, generating none. */
    public void harvestFromPregen(World world) {
        refill(world, false);
    }

    private void refill(World world, boolean generate) {
        ConcurrentLinkedQueue<Location> queue = cache.computeIfAbsent(world.getName(), k -> new ConcurrentLinkedQueue<>());
        if (queue.size() >= smartCache.recompute(world) || !filling.add(world.getName())) return;
        plugin.getRtpService().findSafeLocation(null, world, 0, Optional.empty(), Optional.empty(), generate)
                .whenComplete((spot, err) -> {
                    filling.remove(world.getName());
                    if (err == null && spot.isPresent()) queue.add(spot.get());
                });
    }
}
