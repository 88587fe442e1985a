package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.task.CancellableTask;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Pre-generates a world's chunks in a target square/circle/ring around a centre. Runs on its own
 * repeating scheduler task; in ADAPTIVE mode chunk generation pauses while server TPS is below
 * the configured floor and resumes when it recovers.
 */
public class PregenManager {

    public enum Shape { SQUARE, CIRCLE, RING }
    public enum Mode { ADAPTIVE, STEADY }

    /** Runtime state of one in-progress pre-generation job. */
    public static final class PregenTask {
        final World world;
        final Shape shape;
        final Mode mode;
        final int radiusChunks;
        final int innerRadiusChunks;   // 0 = no donut; chunks closer than this are skipped
        final int centerChunkX;
        final int centerChunkZ;
        final long total;
        final AtomicLong completed = new AtomicLong();
        final AtomicInteger inFlight = new AtomicInteger();
        final AtomicInteger probesInFlight = new AtomicInteger();
        final ConcurrentLinkedQueue<long[]> pendingGenerate = new ConcurrentLinkedQueue<>();
        volatile boolean running = true;
        volatile boolean paused = false;      // set by the TPS throttle
        volatile boolean exhausted = false;   // the coordinate walk has issued every chunk
        final AtomicBoolean recorded = new AtomicBoolean();
        final long startMillis;
        volatile long lastProgressMillis;     // anti-stall detection
        CancellableTask pump;

        // Feeds newly-generated chunks into the location cache, batched via chunkDone().
        volatile boolean harvestEnabled;
        volatile int harvestEvery = 8;        // update the cache every N completed chunks

        // Live progress grid + its map. cellTotal/cellDone index by chunk-cell within a GRID x GRID
        // grid covering [-radiusChunks, +radiusChunks] around the centre. Both atomic so the render
        // thread reads a consistent sample; no heavy locks from the generation threads.
        static final int GRID = 128;
        final AtomicIntegerArray cellTotal = new AtomicIntegerArray(GRID * GRID);
        final AtomicIntegerArray cellDone = new AtomicIntegerArray(GRID * GRID);
        volatile MapView mapView;             // lazily created on first request

        // Maps a chunk coordinate to its grid cell, clamped so edge chunks land on the border.
        int cellIndex(int chunkX, int chunkZ) {
            int span = (2 * radiusChunks + 1);
            // Only reachable with a negative radius; every chunk then shares cell 0.
            if (span <= 0) return 0;
            // Shifts the chunk so the area's west/north edge is 0, then scales 0..span-1 onto
            // 0..GRID-1. With radius 100 the span is 201, so the centre chunk (offset 100) lands
            // in cell 100*128/201 = 63. The long cast keeps the multiply from overflowing for
            // large offsets.
            int px = (int) (((long) (chunkX - (centerChunkX - radiusChunks)) * GRID) / span);
            int pz = (int) (((long) (chunkZ - (centerChunkZ - radiusChunks)) * GRID) / span);
            // Chunks outside the radius (still possible for a RING walk at the corners) are pinned
            // to the border cell instead of indexing out of range.
            px = Math.max(0, Math.min(GRID - 1, px));
            pz = Math.max(0, Math.min(GRID - 1, pz));
            return pz * GRID + px;
        }

        private int ring = 0;
        private int side = 0;
        private int stepInSide = 0;

        PregenTask(World world, Shape shape, Mode mode, int radiusChunks, int innerRadiusChunks,
                   int centerChunkX, int centerChunkZ, long total, long startMillis) {
            this.world = world;
            this.shape = shape;
            this.mode = mode;
            this.radiusChunks = radiusChunks;
            this.innerRadiusChunks = Math.max(0, Math.min(innerRadiusChunks, radiusChunks));
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.total = total;
            this.startMillis = startMillis;
            this.lastProgressMillis = startMillis;
        }

        /** Returns the next in-shape chunk as {x, z}, or null when exhausted. */
        synchronized long[] nextChunk() {
            // Loops past out-of-shape cells so one call always returns an in-shape chunk or null.
            // The walk position is shared state, so the method is synchronized.
            do {
                int dx, dz;
                // Ring 0 is the single centre chunk; it is emitted on the first call and never
                // again because ring becomes 1.
                if (ring == 0) {
                    dx = 0; dz = 0;
                    ring = 1;
                } else {
                    long[] rel = nextRingCoord();
                    if (rel == null) return null;
                    dx = (int) rel[0]; dz = (int) rel[1];
                }
                if (inShape(dx, dz)) {
                    return new long[]{centerChunkX + dx, centerChunkZ + dz};
                }
                // out-of-shape ring cell: keep walking unless the whole radius is done
            } while (ring <= radiusChunks);
            return null;
        }

        private long[] nextRingCoord() {
            if (ring > radiusChunks) return null;
            int r = ring;
            // Each side of ring r has 2r steps and the four sides together cover the 8r cells of
            // the ring exactly once. Ring 2, for example, has 16 cells.
            int len = 2 * r;
            long[] coord;
            switch (side) {
                // Sides go north edge west to east, east edge north to south, south edge east to
                // west, then west edge south to north. Each side starts at its own corner, so no
                // corner is emitted twice.
                case 0 -> coord = new long[]{-r + stepInSide, -r};
                case 1 -> coord = new long[]{r, -r + stepInSide};
                case 2 -> coord = new long[]{r - stepInSide, r};
                default -> coord = new long[]{-r, r - stepInSide};
            }
            stepInSide++;
            if (stepInSide >= len) {
                stepInSide = 0;
                side++;
                // After the fourth side the walk moves out to the next ring and starts again at
                // side 0.
                if (side >= 4) { side = 0; ring++; }
            }
            return coord;
        }

        private boolean inShape(int dx, int dz) {
            // Donut/ring: only chunks whose distance is within [inner, radius] are generated.
            if (shape == Shape.SQUARE) {
                // SQUARE uses Chebyshev distance, so the ring is a square annulus. Every other
                // shape uses Euclidean distance.
                int cheb = Math.max(Math.abs(dx), Math.abs(dz));
                return cheb <= radiusChunks && cheb >= innerRadiusChunks;
            }
            // Squared distances are compared in long, so no square root is needed and large radii
            // cannot overflow.
            long d2 = (long) dx * dx + (long) dz * dz;
            return d2 <= (long) radiusChunks * radiusChunks && d2 >= (long) innerRadiusChunks * innerRadiusChunks;
        }

        public long getTotal() { return total; }
        public long getCompleted() { return completed.get(); }
        public boolean isRunning() { return running; }
        public boolean isPaused() { return paused; }
        public World getWorld() { return world; }
        public Shape getShape() { return shape; }
        public Mode getMode() { return mode; }

        public double getPercent() {
            // A zero total reports 100%. total is only an estimate for CIRCLE/RING, so the result
            // is capped at 100.
            return total <= 0 ? 100.0 : Math.min(100.0, (completed.get() * 100.0) / total);
        }

        public double getChunksPerSecond() {
            long elapsed = System.currentTimeMillis() - startMillis;
            if (elapsed <= 0) return 0.0;
            return completed.get() * 1000.0 / elapsed;
        }

        public long getEtaSeconds() {
            double rate = getChunksPerSecond();
            // Below 0.01 chunks per second the ETA is not meaningful; -1 means unknown.
            if (rate <= 0.01) return -1;
            long remaining = Math.max(0, total - completed.get());
            return (long) (remaining / rate);
        }
    }

    /** A finished run's summary (newest-first in history). */
    public record PregenRecord(String world, String shape, String mode, int radiusChunks,
                               int innerChunks, long completed, long total, long durationSeconds,
                               String result, long finishedAt) {}

    private static final int HISTORY_LIMIT = 25;
    private static final String HISTORY_FILE = "pregen_history.yml";

    private final JustRTP plugin;
    private final Map<String, PregenTask> tasks = new ConcurrentHashMap<>();
    private final Deque<PregenRecord> history = new ArrayDeque<>();
    private final Object historyFileLock = new Object();

    // Flipped false if the server has no async generated-chunk probe; then we generate everything.
    private volatile boolean skipGeneratedSupported = true;

    public PregenManager(JustRTP plugin) {
        this.plugin = plugin;
        loadHistory();
    }

    public boolean isRunning(World world) {
        PregenTask t = tasks.get(world.getName());
        return t != null && t.running;
    }

    public PregenTask getTask(World world) {
        return tasks.get(world.getName());
    }

    public Map<String, PregenTask> getTasks() {
        return tasks;
    }

    /**
     * Starts a pre-generation job. {@code radiusBlocks} is the (outer) radius in blocks,
     * {@code centerX/Z} in blocks. Returns false if one is already running for that world.
     */
    public boolean start(World world, Shape shape, Mode mode, int radiusBlocks, int centerBlockX, int centerBlockZ) {
        return start(world, shape, mode, radiusBlocks, 0, centerBlockX, centerBlockZ);
    }

    /**
     * As above, with a {@code innerRadiusBlocks} for {@link Shape#RING}: the inner radius
     * (ignored for SQUARE/CIRCLE). Chunks inside the inner radius are not generated.
     * Returns false if one is already running for that world.
     */
    public synchronized boolean start(World world, Shape shape, Mode mode, int radiusBlocks,
                                      int innerRadiusBlocks, int centerBlockX, int centerBlockZ) {
        if (world == null) return false;
        if (isRunning(world)) return false;
        // Converts blocks to chunks by arithmetic shift, which floors toward negative infinity.
        // Radius 100 blocks becomes 6 chunks, and negative values clamp to 0.
        int radiusChunks = Math.max(0, radiusBlocks >> 4);
        // The inner radius only applies to RING and never exceeds the outer radius. The task
        // constructor applies the same clamp again.
        int innerChunks = (shape == Shape.RING) ? Math.max(0, Math.min(innerRadiusBlocks >> 4, radiusChunks)) : 0;
        int cx = centerBlockX >> 4;
        int cz = centerBlockZ >> 4;
        long total = estimateTotal(shape, radiusChunks, innerChunks);
        PregenTask task = new PregenTask(world, shape, mode, radiusChunks, innerChunks, cx, cz, total, System.currentTimeMillis());
        task.harvestEnabled = plugin.getConfig().getBoolean("pregen.harvest_locations", true)
                && plugin.getLocationCacheManager() != null;
        task.harvestEvery = Math.max(1, plugin.getConfig().getInt("pregen.harvest_every_chunks", 8));
        // The pump starts before the task is put in the map. Both steps happen inside this
        // synchronized method, so a second start for the same world sees isRunning only after the
        // put.
        startPump(task);
        tasks.put(world.getName(), task);
        plugin.getLogger().info("Pre-generation started for '" + world.getName() + "' (" + shape
                + ", radius " + radiusChunks + " chunks" + (innerChunks > 0 ? ", inner " + innerChunks : "")
                + ", ~" + total + " chunks).");
        return true;
    }

    private long estimateTotal(Shape shape, int radiusChunks, int innerChunks) {
        if (shape == Shape.SQUARE) {
            long outer = (2L * radiusChunks + 1) * (2L * radiusChunks + 1);
            // The square donut excludes Chebyshev distance below inner, which is a (2*inner-1)^2
            // block. With inner 3 that removes 25 chunks.
            long inner = innerChunks > 0 ? (2L * innerChunks - 1) * (2L * innerChunks - 1) : 0L;
            return Math.max(1, outer - inner);
        }
        // CIRCLE / RING: approximate the chunk count by the area of the circle minus the inner one.
        long outer = Math.round(Math.PI * radiusChunks * radiusChunks);
        long inner = innerChunks > 0 ? Math.round(Math.PI * innerChunks * innerChunks) : 0L;
        return Math.max(1, outer - inner);
    }

    private void startPump(PregenTask task) {
        int intervalTicks = Math.max(1, plugin.getConfig().getInt("pregen.pump_interval_ticks", 2));
        // The delay and period are both intervalTicks, with a minimum of 1 tick.
        task.pump = plugin.getFoliaScheduler().runTimer(() -> pump(task), intervalTicks, intervalTicks);
    }

    private void pump(PregenTask task) {
        // The task may be stopped between scheduled runs; cancelling here also covers a pump
        // handle that stop or finish did not reach.
        if (!task.running) {
            if (task.pump != null) task.pump.cancel();
            return;
        }
        if (Bukkit.getWorld(task.world.getName()) == null) {
            plugin.getLogger().warning("Pre-generation for '" + task.world.getName() + "' stopped because the world was unloaded.");
            finish(task, "WORLD_UNLOADED");
            return;
        }
        // The walk is exhausted and nothing is left in flight -> done.
        if (task.exhausted && fullyDrained(task)) {
            finish(task, "COMPLETED");
            return;
        }
        // Anti-stall: chunk futures that never complete would block forever. If nothing has
        // progressed for a while, give up rather than spin idle indefinitely.
        long stallMs = Math.max(15_000L, plugin.getConfig().getLong("pregen.stall_timeout_seconds", 60L) * 1000L);
        if ((task.inFlight.get() > 0 || task.probesInFlight.get() > 0)
                && System.currentTimeMillis() - task.lastProgressMillis > stallMs) {
            plugin.getLogger().warning("Pre-generation for '" + task.world.getName()
                    + "' stalled (no progress for " + (stallMs / 1000) + "s) and was stopped.");
            finish(task, "STALLED");
            return;
        }
        // ADAPTIVE: defer this tick if TPS is under the floor.
        if (task.mode == Mode.ADAPTIVE) {
            double floor = plugin.getConfig().getDouble("pregen.tps_floor", 18.0);
            // While paused nothing new is issued, but callbacks for work already in flight still
            // complete. A pause is no stall, so the stall clock starts again when it ends.
            task.paused = currentTps() < floor;
            if (task.paused) { task.lastProgressMillis = System.currentTimeMillis(); return; }
        } else {
            task.paused = false;
        }

        // Parallelism is clamped to 1..64.
        int parallel = Math.min(64, Math.max(1, plugin.getConfig().getInt("pregen.parallel_chunks", 6)));
        boolean skipGenerated = skipGeneratedSupported
                && plugin.getConfig().getBoolean("pregen.skip_generated", true);
        // Cap how far ahead we walk this tick (apply the radius filter ourselves) so we never
        // busy-loop — and thus never stall the scheduler — on a huge out-of-shape circle region.
        int scanCap = Math.min(4096, Math.max(parallel, plugin.getConfig().getInt("pregen.skip_scan_per_tick", 256)));
        int issuedThisTick = 0;
        int scannedThisTick = 0;

        // 1) Reserve generation slots for chunks the probe already confirmed are ungenerated.
        while (task.running && task.inFlight.get() < parallel && issuedThisTick < parallel) {
            long[] pending = task.pendingGenerate.poll();
            if (pending == null) break;
            issueChunk(task, (int) pending[0], (int) pending[1]);
            issuedThisTick++;
        }

        // 2) Walk and dispatch. With skip-existing: flood cheap probes (non-generating loads) so
        //    already generated chunks are skipped quickly, but keep the queue of real generations
        //    bounded. Without it: generate directly.
        while (task.running && scannedThisTick < scanCap) {
            if (skipGenerated) {
                // Probes are limited by scanCap, and the generate queue by parallel*4. This keeps
                // the walk from running far ahead of real generation.
                if (task.probesInFlight.get() >= scanCap || task.pendingGenerate.size() >= parallel * 4) break;
            } else {
                if (task.inFlight.get() >= parallel || issuedThisTick >= parallel) break;
            }
            long[] chunk = task.nextChunk();
            if (chunk == null) {
                // Reaching the end of the walk does not mean the job is done: in-flight work is
                // drained on later ticks, and the check near the top of pump finishes it.
                task.exhausted = true;
                if (fullyDrained(task)) finish(task, "COMPLETED");
                return;
            }
            int cx = (int) chunk[0];
            int cz = (int) chunk[1];
            scannedThisTick++;
            if (skipGenerated) {
                probeChunk(task, cx, cz);   // resolves to done or to the generate queue
            } else {
                issueChunk(task, cx, cz);
                issuedThisTick++;
            }
        }
    }

    /** True once no generations or probes are still pending their callback and nothing is queued. */
    private boolean fullyDrained(PregenTask task) {
        return task.inFlight.get() == 0 && task.probesInFlight.get() == 0 && task.pendingGenerate.isEmpty();
    }

    /**
     * Probes whether a chunk is already generated, WITHOUT forcing generation. If it is, the chunk
     * is marked skipped (done). If not (or the load fails), it's queued for actual generation.
     */
    @SuppressWarnings("deprecation")
    private void probeChunk(PregenTask task, int chunkX, int chunkZ) {
        // The counter is raised before the async call, so fullyDrained cannot report empty while
        // the callback is still pending.
        task.probesInFlight.incrementAndGet();
        try {
            task.world.getChunkAtAsync(chunkX, chunkZ, false).whenComplete((chunk, err) -> {
                try {
                    // A null chunk or an error means "not generated" (or unknown), so the chunk is
                    // queued for generation instead of being dropped.
                    if (err == null && chunk != null) {
                        markSkipped(task, chunkX, chunkZ);
                    } else {
                        task.pendingGenerate.add(new long[]{chunkX, chunkZ});
                    }
                } finally {
                    // Decrementing in finally keeps the counter balanced even if markSkipped
                    // throws.
                    task.probesInFlight.decrementAndGet();
                }
            });
        } catch (Throwable t) {
            // The server has no async generated-chunk probe. Disable skipping for the rest of the
            // session and generate this chunk directly.
            if (skipGeneratedSupported) {
                skipGeneratedSupported = false;
                plugin.getLogger().info("Pre-generation: async generated-chunk probe unavailable, all"
                        + " chunks will be generated. Set pregen.skip_generated to false to silence this.");
            }
            // The chunk is issued before the probe count is released, so inFlight covers it
            // without a gap.
            issueChunk(task, chunkX, chunkZ);
            task.probesInFlight.decrementAndGet();
        }
    }

    /** Marks one chunk as already-done without generating it (skip-existing). */
    private void markSkipped(PregenTask task, int chunkX, int chunkZ) {
        int cell = task.cellIndex(chunkX, chunkZ);
        task.cellTotal.incrementAndGet(cell);
        chunkDone(task, cell);
    }

    /** Records one completed (or skipped) chunk and advances the progress counters. */
    private void chunkDone(PregenTask task, int cell) {
        task.cellDone.incrementAndGet(cell);
        long done = task.completed.incrementAndGet();
        task.lastProgressMillis = System.currentTimeMillis();
        // Harvest newly-generated chunks into the location cache every N completions.
        if (task.harvestEnabled && done % task.harvestEvery == 0) {
            LocationCacheManager cache = plugin.getLocationCacheManager();
            if (cache != null) cache.harvestFromPregen(task.world);
        }
    }

    /** Issues the async generation for one chunk; completion frees the slot. */
    private void issueChunk(PregenTask task, int chunkX, int chunkZ) {
        // The slot and the cell total are counted before the async call. Failed generations still
        // go through chunkDone, so the counts always balance.
        task.inFlight.incrementAndGet();
        int cell = task.cellIndex(chunkX, chunkZ);
        task.cellTotal.incrementAndGet(cell);
        try {
            task.world.getChunkAtAsync(chunkX, chunkZ, true).whenComplete((chunk, err) -> {
                task.inFlight.decrementAndGet();
                chunkDone(task, cell);
            });
        } catch (Throwable t) {
            task.inFlight.decrementAndGet();
            chunkDone(task, cell);
        }
    }

    private void finish(PregenTask task, String result) {
        // Guards against finishing twice, whether from pump paths or after stop.
        if (!task.running) return;
        task.running = false;
        if (task.pump != null) task.pump.cancel();
        // Removes the entry only if it still maps to this task, so a newer job for the same world
        // is left untouched.
        tasks.remove(task.world.getName(), task);
        long seconds = Math.max(1, (System.currentTimeMillis() - task.startMillis) / 1000);
        plugin.getLogger().info("Pre-generation finished for '" + task.world.getName()
                + "': " + task.completed.get() + " chunks in " + seconds + "s (" + result + ").");
        recordHistory(task, result);
    }

    /** Renders the live generation progress onto a held map item and gives it to the player. */
    public boolean giveProgressMap(Player player, World world) {
        PregenTask task = tasks.get(world.getName());
        if (task == null) return false;
        // Create the map view on the scheduler, then hand the item out on the player's thread.
        plugin.getFoliaScheduler().runNow(() -> {
            MapView view;
            try {
                // Locks on the task so two concurrent requests share one MapView instead of
                // creating two.
                synchronized (task) {
                    view = task.mapView;
                    if (view == null) {
                        view = Bukkit.createMap(world);
                        // Strip default renderers so only ours draws.
                        for (MapRenderer r : new ArrayList<>(view.getRenderers())) {
                            view.removeRenderer(r);
                        }
                        view.addRenderer(new PregenMapRenderer(task));
                        task.mapView = view;
                    }
                }
            } catch (Throwable ex) {
                plugin.getLogger().warning("Could not create pre-gen map: " + ex.getMessage());
                return;
            }
            final MapView finalView = view;
            // Inventory changes run on the player's own scheduler region.
            plugin.getFoliaScheduler().runAtEntity(player, () -> {
                try {
                    ItemStack map = new ItemStack(Material.FILLED_MAP);
                    MapMeta meta = (MapMeta) map.getItemMeta();
                    if (meta != null) {
                        meta.setMapView(finalView);
                        meta.displayName(MiniMessage.miniMessage()
                                .deserialize("<gradient:#20B2AA:#7FFFD4>Pre-Gen Map: " + world.getName() + "</gradient>")
                                .decoration(TextDecoration.ITALIC, false));
                        map.setItemMeta(meta);
                    }
                    player.getInventory().addItem(map);
                } catch (Throwable ex) {
                    plugin.getLogger().warning("Could not give pre-gen map: " + ex.getMessage());
                }
            });
        });
        return true;
    }

    /** Stops a running job for the world. Returns false if none was running. */
    public boolean stop(World world) {
        PregenTask task = tasks.remove(world.getName());
        if (task == null) return false;
        task.running = false;
        if (task.pump != null) task.pump.cancel();
        plugin.getLogger().info("Pre-generation stopped for '" + world.getName()
                + "' at " + task.completed.get() + "/" + task.total + " chunks.");
        recordHistory(task, "STOPPED");
        return true;
    }

    /** The recorded run history, newest first. */
    public List<PregenRecord> getHistory() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    // Stores a finished run's summary (newest first, capped) and persists it asynchronously.
    private void recordHistory(PregenTask task, String result) {
        // Both stop and finish can reach this method; the compare-and-set keeps one record per
        // run.
        if (!task.recorded.compareAndSet(false, true)) return;
        long duration = Math.max(0, (System.currentTimeMillis() - task.startMillis) / 1000);
        PregenRecord record = new PregenRecord(task.world.getName(), task.shape.name(), task.mode.name(),
                task.radiusChunks, task.innerRadiusChunks, task.completed.get(), task.total,
                duration, result, System.currentTimeMillis());
        synchronized (history) {
            history.addFirst(record);
            while (history.size() > HISTORY_LIMIT) history.removeLast();
        }
        saveHistoryAsync();
    }

    private void loadHistory() {
        File file = new File(plugin.getDataFolder(), HISTORY_FILE);
        if (!file.exists()) return;
        try {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            List<Map<?, ?>> list = cfg.getMapList("history");
            synchronized (history) {
                for (Map<?, ?> m : list) {
                    // The file is stored newest first, so the first HISTORY_LIMIT entries are
                    // kept.
                    if (history.size() >= HISTORY_LIMIT) break;
                    history.addLast(new PregenRecord(
                            asString(m.get("world")), asString(m.get("shape")), asString(m.get("mode")),
                            asInt(m.get("radius_chunks")), asInt(m.get("inner_chunks")),
                            asLong(m.get("completed")), asLong(m.get("total")), asLong(m.get("duration_seconds")),
                            asString(m.get("result")), asLong(m.get("finished_at"))));
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("Could not load pre-gen history: " + t.getMessage());
        }
    }

    // Writes the whole history to disk off the main thread.
    private void saveHistoryAsync() {
        plugin.getFoliaScheduler().runAsync(() -> {
            try {
                // The file lock serializes concurrent saves. The history lock is held only while
                // taking the snapshot, so writing to disk never blocks recordHistory.
                synchronized (historyFileLock) {
                    List<PregenRecord> snapshot;
                    synchronized (history) { snapshot = new ArrayList<>(history); }
                    YamlConfiguration cfg = new YamlConfiguration();
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (PregenRecord r : snapshot) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("world", r.world()); m.put("shape", r.shape()); m.put("mode", r.mode());
                        m.put("radius_chunks", r.radiusChunks()); m.put("inner_chunks", r.innerChunks());
                        m.put("completed", r.completed()); m.put("total", r.total());
                        m.put("duration_seconds", r.durationSeconds()); m.put("result", r.result());
                        m.put("finished_at", r.finishedAt());
                        list.add(m);
                    }
                    cfg.set("history", list);
                    cfg.save(new File(plugin.getDataFolder(), HISTORY_FILE));
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("Could not save pre-gen history: " + t.getMessage());
            }
        });
    }

    /**
     * Missing or malformed fields fall back to an empty string or 0 instead of failing the load.
     */
    private static String asString(Object o) { return o == null ? "" : o.toString(); }
    private static int asInt(Object o) { return o instanceof Number n ? n.intValue() : 0; }
    private static long asLong(Object o) { return o instanceof Number n ? n.longValue() : 0L; }

    /** Cancels all running jobs. */
    public void shutdown() {
        for (PregenTask task : tasks.values()) {
            // Shutdown records no history for jobs that are cut short.
            task.running = false;
            if (task.pump != null) task.pump.cancel();
        }
        tasks.clear();
    }

    private double currentTps() {
        try {
            double[] tps = Bukkit.getServer().getTPS();
            if (tps == null || tps.length <= 0) return 20.0;
            double t = tps[0];
            // Returns the 1-minute average capped at 20. Any failure or odd value counts as full
            // TPS, so ADAPTIVE mode never pauses forever.
            return t > 0 ? Math.min(20.0, t) : 20.0;
        } catch (Throwable ignored) {
            return 20.0;
        }
    }
}
