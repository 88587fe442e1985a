package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Adapts each world's location cache target size from live demand while
 * holding back when the server is under TPS or memory stress.
 *
 * <ul>
 *   <li><b>Demand surge</b> (high online count OR high queue consumption in
 *       the recent window) -> scale target up toward {@code max_size}.</li>
 *   <li><b>Lull</b> (no consumers in a window) -> relax back toward
 *       {@code min_size}.</li>
 *   <li><b>Stress</b> (TPS below {@code tps_floor} OR free heap below the
 *       configured floor) -> apply a dampening factor and cap the target.</li>
 * </ul>
 *
 * <p>Sampling is consumer-driven: {@link #recordConsumption} is a single
 * bucket increment, and {@link #recompute(World)} runs only when called.
 * The controller never runs its own timer and falls back to the static
 * {@code cache_size} when {@code location_cache.smart.enabled} is false.
 */
public class SmartCacheController {

    private final JustRTP plugin;

    /** world -> per-bucket consumption counts indexed by ring slot. */
    private final Map<String, long[]> consumptionCounts = new ConcurrentHashMap<>();
    /** world -> epoch stamp per bucket so stale rollovers can be detected. */
    private final Map<String, long[]> consumptionEpochs = new ConcurrentHashMap<>();
    /** world -> last computed effective cache size. */
    private final Map<String, Integer> effectiveSize = new ConcurrentHashMap<>();

    // Config (refreshed by load()).
    private volatile boolean enabled;
    private volatile int staticSize;
    private volatile int minSize;
    private volatile int maxSize;
    private volatile double perPlayer;
    private volatile double demandSafetyFactor;
    private volatile int windowSeconds;
    private volatile int bucketSeconds;
    private volatile int bucketCount;
    private volatile double tpsFloor;
    private volatile long memoryFloorBytes;

    public SmartCacheController(JustRTP plugin) {
        this.plugin = plugin;
        load();
    }

    /** Re-reads the smart-cache config. */
    public void load() {
        ConfigurationSection root = plugin.getConfig()
                .getConfigurationSection("location_cache");
        // The static size is at least 1 even when the config gives 0 or a negative value.
        this.staticSize = Math.max(1, root != null ? root.getInt("cache_size", 20) : 20);
        ConfigurationSection s = root != null ? root.getConfigurationSection("smart") : null;
        this.enabled = s != null && s.getBoolean("enabled", true);
        this.minSize = s != null ? Math.max(1, s.getInt("min_size", 12)) : 12;
        // max_size is raised to min_size when configured lower, so clamp() always has lo <= hi.
        this.maxSize = s != null ? Math.max(minSize, s.getInt("max_size", 48)) : 48;
        this.perPlayer = s != null ? Math.max(0.0, s.getDouble("per_player", 2.0)) : 2.0;
        this.demandSafetyFactor = s != null ? Math.max(1.0, s.getDouble("demand_safety_factor", 1.5)) : 1.5;
        // With the default 120s window and 10s buckets the ring has 12 slots; the window floor of
        // 30 guarantees at least 3.
        this.windowSeconds = s != null ? Math.max(30, s.getInt("demand_window_seconds", 120)) : 120;
        this.tpsFloor = s != null ? s.getDouble("tps_floor", 18.0) : 18.0;
        long memFloorMb = s != null ? Math.max(0L, s.getLong("memory_floor_mb", 512L)) : 512L;
        this.memoryFloorBytes = memFloorMb * 1024L * 1024L;
        // 10s buckets keep memory bounded while still resolving the demand window.
        this.bucketSeconds = 10;
        this.bucketCount = Math.max(1, windowSeconds / bucketSeconds);
        // Bucket arrays are sized by bucketCount, so drop them when it may have changed.
        consumptionCounts.clear();
        consumptionEpochs.clear();
        // Reset cached sizes to the static size within the new bounds.
        effectiveSize.replaceAll((world, size) -> clamp(staticSize));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Records a single queue consumption for {@code worldName}. */
    public void recordConsumption(String worldName) {
        if (!enabled || worldName == null) return;
        long now = System.currentTimeMillis();
        // The epoch is the absolute bucket number since 1970; idx is its slot in the ring, so the
        // same slot is reused every bucketCount buckets.
        long epoch = now / (bucketSeconds * 1000L);
        int idx = (int) (epoch % bucketCount);
        long[] counts = consumptionCounts.computeIfAbsent(worldName, k -> new long[bucketCount]);
        long[] epochs = consumptionEpochs.computeIfAbsent(worldName, k -> new long[bucketCount]);
        // Lazy bucket reset so old values age out without a timer.
        synchronized (counts) {
            // A slot stamped with an older epoch holds counts from a previous lap of the ring and
            // is zeroed before counting.
            if (epochs[idx] != epoch) {
                epochs[idx] = epoch;
                counts[idx] = 0L;
            }
            counts[idx]++;
        }
    }

    /** Number of queue consumptions in the demand window for {@code worldName}. */
    private long consumedInWindow(String worldName) {
        long[] counts = consumptionCounts.get(worldName);
        long[] epochs = consumptionEpochs.get(worldName);
        if (counts == null || epochs == null) return 0L;
        long now = System.currentTimeMillis();
        long currentEpoch = now / (bucketSeconds * 1000L);
        // With 12 buckets at epoch 1000, only slots stamped 989 to 1000 count; older stamps are
        // stale laps.
        long minEpoch = currentEpoch - bucketCount + 1L;
        long total = 0L;
        synchronized (counts) {
            for (int i = 0; i < bucketCount; i++) {
                if (epochs[i] >= minEpoch) total += counts[i];
            }
        }
        return total;
    }

    /**
     * Recomputes and stores the effective cache size for {@code world}.
     */
    public int recompute(World world) {
        if (!enabled) {
            effectiveSize.put(world.getName(), staticSize);
            return staticSize;
        }
        String name = world.getName();
        int online;
        try {
            // Only this world's players count; the server-wide count is used only if reading the
            // world's list throws.
            online = world.getPlayers().size();
        } catch (Throwable t) {
            online = Bukkit.getOnlinePlayers().size();
        }

        double demandTarget = perPlayer * online;
        double consumptionTarget = consumedInWindow(name) * demandSafetyFactor;
        // For example, 10 players at 2.0 each give 20, and 30 consumptions at 1.5 give 45, so the
        // target is 45 before bounds.
        int target = (int) Math.ceil(Math.max(demandTarget, consumptionTarget));
        target = Math.max(target, minSize);
        target = Math.min(target, maxSize);

        // Dampen under TPS stress so we don't compound the death spiral.
        double tps = currentTps();
        if (tps < tpsFloor) {
            // At 12 TPS with an 18 floor the factor is 0.67; it never drops below 0.3, however low
            // TPS falls.
            double factor = Math.max(0.3, tps / Math.max(1.0, tpsFloor));
            target = Math.max(minSize, (int) Math.round(target * factor));
        }

        // Cap the target low when free heap is below the configured floor.
        if (memoryFloorBytes > 0L && freeHeapBytes() < memoryFloorBytes) {
            // With the defaults 12 and 48 the lean cap is 12 + 9 = 21.
            int lean = minSize + (maxSize - minSize) / 4;
            target = Math.max(minSize, Math.min(target, lean));
        }

        target = clamp(target);
        effectiveSize.put(name, target);
        return target;
    }

    public int getEffectiveSize(World world) {
        if (!enabled) return staticSize;
        // A world that was never recomputed reports the static size clamped into the smart bounds.
        return effectiveSize.getOrDefault(world.getName(), clamp(staticSize));
    }

    public int getStaticSize() {
        return staticSize;
    }

    /** Drops all collected state. */
    public void clear() {
        consumptionCounts.clear();
        consumptionEpochs.clear();
        effectiveSize.clear();
    }

    // --- helpers ---

    private int clamp(int value) {
        return Math.max(minSize, Math.min(maxSize, value));
    }

    /**
     * Latest sampled TPS from slot 0 of {@code Server#getTPS()}, capped at
     * 20.0; reports {@code 20.0} when unavailable, treating the server as healthy.
     */
    private double currentTps() {
        try {
            double[] tps = Bukkit.getServer().getTPS();
            if (tps != null && tps.length > 0 && tps[0] > 0.0) {
                return Math.min(20.0, tps[0]);
            }
        } catch (Throwable ignored) {
            // Servers without this API fall back to the healthy default.
        }
        return 20.0;
    }

    private long freeHeapBytes() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        // Free heap counts room the JVM could still grow into, not just free space in the
        // currently committed heap.
        return rt.maxMemory() - used;
    }

    /** Short diagnostic snapshot of the controller state for {@code world}. */
    public String describe(World world) {
        if (!enabled) return "static=" + staticSize;
        return "target=" + getEffectiveSize(world)
                + " demand/" + windowSeconds + "s=" + consumedInWindow(world.getName())
                + " players=" + world.getPlayers().size();
    }
}
