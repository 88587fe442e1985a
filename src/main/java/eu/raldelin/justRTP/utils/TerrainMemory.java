package eu.raldelin.justRTP.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Remembers which regions of each world proved unsafe for teleporting so the hot path can avoid
 * them without running a block scan.
 *
 * <p>Lock-free and bounded: one {@link ConcurrentHashMap} per world mapping a grid-cell key to a
 * two-long tally packed as two long array entries: {@code [safeCount, unsafeCount]}. Counters are
 * decayed once the window grows so the memory tracks recent reality and recovers if terrain changes.
 */
public class TerrainMemory {

    private final Map<String, ConcurrentHashMap<Long, long[]>> cells = new ConcurrentHashMap<>();

    private volatile boolean enabled;
    private volatile int cellSizeBlocks;
    private volatile int minSamples;
    private volatile double badRatio;
    private volatile int maxCellsPerWorld;
    private volatile double explorationRate;

    private volatile boolean loaded;

    public void reload(FileConfiguration config) {
        this.enabled = config.getBoolean("location_cache.terrain_memory.enabled", true);
        // Cell edge is clamped to 2..32 chunks, e.g. the default 8 chunks gives 128-block cells.
        int cellChunks = Math.max(2, Math.min(32,
                config.getInt("location_cache.terrain_memory.cell_chunks", 8)));
        this.cellSizeBlocks = cellChunks * 16;
        this.minSamples = Math.max(3,
                config.getInt("location_cache.terrain_memory.min_samples", 8));
        this.badRatio = Math.max(0.5, Math.min(1.0,
                config.getDouble("location_cache.terrain_memory.bad_ratio", 0.85)));
        this.maxCellsPerWorld = Math.max(1000,
                config.getInt("location_cache.terrain_memory.max_cells_per_world", 40000));
        this.explorationRate = Math.max(0.001, Math.min(0.5,
                config.getDouble("location_cache.terrain_memory.exploration_rate", 0.10)));
    }

    /** @return true when the cell containing the block is known to fail consistently. */
    public boolean predictBad(World world, int blockX, int blockZ) {
        if (!enabled) return false;
        ConcurrentHashMap<Long, long[]> worldCells = cells.get(world.getName());
        if (worldCells == null) return false;
        long[] t = worldCells.get(cellKey(blockX, blockZ));
        if (t == null) return false;
        long safe = t[0], bad = t[1];
        long total = safe + bad;
        if (total < minSamples) return false;
        // With the defaults (8 samples, 0.85), a 10-sample cell needs at least ceil(8.5) = 9 bad
        // samples to be predicted bad.
        if (bad < (long) Math.ceil(total * badRatio)) return false;
        // Exploration: occasionally retry so the memory self-corrects if terrain changed.
        return ThreadLocalRandom.current().nextDouble() >= explorationRate;
    }

    public void record(World world, int chunkX, int chunkZ, boolean safe) {
        if (!enabled || world == null) return;
        ConcurrentHashMap<Long, long[]> worldCells = cells.computeIfAbsent(world.getName(), k -> new ConcurrentHashMap<>());
        // Chunk coordinates are turned into block coordinates so record and predictBad share one
        // cell grid.
        long key = cellKey(chunkX << 4, chunkZ << 4);
        // Once a world is full, only cells already known are updated; new cells are dropped
        // instead of evicting old ones.
        if (!worldCells.containsKey(key) && worldCells.size() >= maxCellsPerWorld) return;
        worldCells.compute(key, (k, prev) -> {
            // A fresh array is returned rather than editing the old one, so a reader holding the
            // old array never sees a half-made update.
            long[] t = prev != null ? new long[]{prev[0], prev[1]} : new long[2];
            if (safe) {
                t[0]++;
                // If a safe sample follows many bads, decay the bad count so the cell can recover.
                long total = t[0] + t[1];
                if (total >= minSamples && t[1] >= total * badRatio) {
                    // Removes a quarter of the bad count, at least 1, e.g. 40 bad becomes 30.
                    t[1] -= Math.max(1, t[1] >> 2);    // decay 25% on conflicting signal
                }
            } else {
                t[1]++;
            }
            // Cap total to keep decisions responsive to changes.
            if (t[0] + t[1] > 512) {
                t[0] >>= 1;
                t[1] >>= 1;
            }
            return t;
        });
    }

    public void clear() {
        cells.clear();
    }

    /** Load persisted memory once; later calls do nothing. */
    public synchronized void loadOnce(File file) {
        if (loaded) return;
        // Set before reading, so a missing or unreadable file still counts as loaded and is never
        // retried.
        loaded = true;
        if (file == null || !file.isFile()) return;
        try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.split(";");
                // Line format is world;cellKey;safe;bad. Cell keys depend on the cell size in
                // force when saved.
                if (parts.length != 4) continue;
                try {
                    String worldName = parts[0];
                    long key = Long.parseLong(parts[1]);
                    long safe = Long.parseLong(parts[2]);
                    long bad = Long.parseLong(parts[3]);
                    cells.computeIfAbsent(worldName, k -> new ConcurrentHashMap<>())
                            .put(key, new long[]{safe, bad});
                } catch (NumberFormatException ignored) {
                    // Skip corrupt line.
                }
            }
        } catch (Exception ignored) {
            // Persistence is opportunistic.
        }
    }

    /** Persist memory to disk; safe to call any time. */
    public void save(File file) {
        if (file == null) return;
        try (BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, ConcurrentHashMap<Long, long[]>> worldEntry : cells.entrySet()) {
                for (Map.Entry<Long, long[]> cell : worldEntry.getValue().entrySet()) {
                    long[] t = cell.getValue();
                    long total = t[0] + t[1];
                    // Cells below minSamples never drive a prediction, so they are not written.
                    if (total < minSamples) continue;
                    w.write(worldEntry.getKey() + ";" + cell.getKey() + ";" + t[0] + ";" + t[1]);
                    w.newLine();
                }
            }
        } catch (Exception ignored) {
            // Persistence is opportunistic.
        }
    }

    private long cellKey(int blockX, int blockZ) {
        int cx = Math.floorDiv(blockX, cellSizeBlocks);
        int cz = Math.floorDiv(blockZ, cellSizeBlocks);
        // Packs cx into the high 32 bits and cz into the low 32; the mask stops a negative cz from
        // filling the high bits with ones.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }
}
