package eu.raldelin.justRTP.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * In-memory, time-expiring record of chunks that recently yielded no safe spot, so repeated
 * searches stop re-paying for terrain already proven bad. Nothing is persisted: bad areas
 * legitimately change (someone builds), so every entry carries a TTL. Cells of 4x4 chunks are
 * promoted to "bad" once enough distinct chunks in them have failed within the TTL. Disabled via
 * {@code location_cache.failed_area_memory.enabled}; thread-safe and check-then-act only, so a
 * positive answer is a heuristic rather than a guarantee.
 */
public class FailedAreaMemory {

    /** Per-world chunk count at which that world's memory is cleared wholesale, keeping it bounded. */
    private static final int MAX_CHUNKS_PER_WORLD = 8192;

    /** Failed chunks within one 4x4 chunk cell before the whole cell is skipped. */
    private static final int CELL_BAD_THRESHOLD = 4;

    private final Map<String, ConcurrentHashMap<Long, Long>> badChunks = new ConcurrentHashMap<>();
    private final Map<String, ConcurrentHashMap<Long, long[]>> cellHits = new ConcurrentHashMap<>();
    private final Map<String, ConcurrentHashMap<Long, Long>> badCells = new ConcurrentHashMap<>();

    private volatile boolean enabled;
    private volatile long ttlMillis;

    /** @param config the live config; reads {@code location_cache.failed_area_memory.*} and clears prior state. */
    public void reload(FileConfiguration config) {
        enabled = config.getBoolean("location_cache.failed_area_memory.enabled", true);
        long minutes = Math.max(1L, Math.min(120L,
                config.getLong("location_cache.failed_area_memory.ttl_minutes", 15L)));
        ttlMillis = minutes * 60_000L;
        clear();
    }

    /** Drops all recorded failures. */
    public void clear() {
        badChunks.clear();
        cellHits.clear();
        badCells.clear();
    }

    /**
     * @param world the world the candidate lies in
     * @param blockX the candidate's block X
     * @param blockZ the candidate's block Z
     * @return true when this spot's chunk or its 4x4-chunk cell is in a known-bad area; false when
     *         the memory is disabled or has no live entry for it
     */
    public boolean isBad(World world, int blockX, int blockZ) {
        if (!enabled) {
            return false;
        }
        String name = world.getName();
        long now = System.currentTimeMillis();
        // blockX >> 4 is the chunk; >> 6 is the 4x4-chunk cell, the same cell as chunkX >> 2 in
        // recordFailure.
        if (isLive(badChunks.get(name), key(blockX >> 4, blockZ >> 4), now)) {
            return true;
        }
        return isLive(badCells.get(name), key(blockX >> 6, blockZ >> 6), now);
    }

    /**
     * Records a chunk that produced no safe candidate; a cell is promoted to bad once it accumulates
     * enough failed chunks. No-op when disabled, and the world's memory is cleared wholesale at its cap.
     *
     * @param world the world containing the failed chunk
     * @param chunkX the failed chunk X
     * @param chunkZ the failed chunk Z
     */
    public void recordFailure(World world, int chunkX, int chunkZ) {
        if (!enabled) {
            return;
        }
        String name = world.getName();
        ConcurrentHashMap<Long, Long> chunks = badChunks.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
        // When the per-world cap is reached, all of that world's chunk, hit and cell data is
        // dropped together, so the cell counts never refer to forgotten chunks.
        if (chunks.size() >= MAX_CHUNKS_PER_WORLD) {
            chunks.clear();
            cellHits.remove(name);
            badCells.remove(name);
        }
        long now = System.currentTimeMillis();
        // Re-recording a known chunk only extends its expiry and does not count toward its cell
        // again.
        boolean newChunk = chunks.put(key(chunkX, chunkZ), now + ttlMillis) == null;
        if (!newChunk) {
            return; // already known bad; no cell escalation to re-derive
        }
        long cellKey = key(chunkX >> 2, chunkZ >> 2);
        ConcurrentHashMap<Long, long[]> hits = cellHits.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
        // Hits are counted from the first failure in the cell; once that is more than a TTL old,
        // counting restarts at 1.
        long[] window = hits.compute(cellKey, (k, prev) -> {
            if (prev == null || now - prev[0] > ttlMillis) {
                return new long[] { now, 1L };
            }
            prev[1]++;
            return prev;
        });
        // The hit counter is removed once the cell is promoted, so a fresh count starts after the
        // bad-cell entry expires.
        if (window[1] >= CELL_BAD_THRESHOLD) {
            hits.remove(cellKey);
            badCells.computeIfAbsent(name, k -> new ConcurrentHashMap<>())
                    .put(cellKey, now + ttlMillis);
        }
    }

    /**
     * @param map the per-world expiry map, or null when that world has no entries yet
     * @param key the packed cell key to look up
     * @param now the current millis used to test expiry
     * @return true when the key exists and has not expired (expired entries are removed on touch)
     */
    private boolean isLive(ConcurrentHashMap<Long, Long> map, long key, long now) {
        if (map == null) {
            return false;
        }
        Long expiry = map.get(key);
        if (expiry == null) {
            return false;
        }
        if (expiry < now) {
            map.remove(key);
            return false;
        }
        return true;
    }

    /** @return a packed unique key for a (x, z) cell by placing x in the high 32 bits and z in the low. */
    private static long key(int x, int z) {
        // The z mask stops a negative z from sign-extending over x; for example, (1, -1) becomes
        // 0x00000001FFFFFFFF.
        return (((long) x) << 32) | (z & 0xffffffffL);
    }
}
