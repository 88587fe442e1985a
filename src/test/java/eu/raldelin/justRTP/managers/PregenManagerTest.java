/*
 * Drives PregenManager both through the performance menu and by direct calls, checking which
 * chunks a run makes, the locations it harvests, its map image, its history file and its pause,
 * stop and stall outcomes. The world helper wraps the shared server world in a proxy that counts
 * generating getChunkAtAsync calls and, when asked, hands back futures the test completes itself,
 * so a run progresses only when the test lets it. Tests share the static server and plugin of
 * PluginTest, so a test that changes the simulated TPS sets it back to 20 at its end.
 */
package eu.raldelin.justRTP.managers;

import static eu.raldelin.justRTP.managers.PerformanceGuiManagerTest.click;
import static eu.raldelin.justRTP.managers.PerformanceGuiManagerTest.menu;
import static eu.raldelin.justRTP.managers.PerformanceGuiManagerTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;
import eu.raldelin.justRTP.managers.PregenManager.Mode;
import eu.raldelin.justRTP.managers.PregenManager.PregenRecord;
import eu.raldelin.justRTP.managers.PregenManager.PregenTask;
import eu.raldelin.justRTP.managers.PregenManager.Shape;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Pre-generation from the performance menu, and the rules of its walk, pause, stall and history. */
class PregenManagerTest extends PluginTest {

    /** The stand-in world, with generating chunk loads counted and, when {@code hold}, left pending in {@code held}. */
    private static World world(AtomicInteger generated, List<CompletableFuture<Object>> held, boolean hold) {
        World real = server.world();
        return (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[] {World.class}, (p, m, a) -> {
            // Only calls whose third argument is true are matched, the generate flag of
            // getChunkAtAsync(x, z, generate); the count rises whether or not the future is then
            // held.
            if (m.getName().equals("getChunkAtAsync") && (boolean) a[2]) {
                generated.incrementAndGet();
                // A held future bypasses the real world, so the chunk stays ungenerated and the
                // task sees no progress until the test completes it; held may be null only when
                // hold is false.
                if (hold) {
                    CompletableFuture<Object> f = new CompletableFuture<>();
                    held.add(f);
                    return f;
                }
            }
            // Everything else, including generating loads that are not held, goes to the real
            // world with its arguments unchanged.
            return m.invoke(real, a);
        });
    }

    private static PregenRecord lastRun() {
        // History is newest first, so index 0 is the run that ended last; with no runs recorded
        // this call fails.
        return plugin.getPregenManager().getHistory().get(0);
    }

    @Test
    void generatesARingFromTheMenuWithItsMapAndKeepsItInHistoryAcrossARestart() throws Exception {
        // A max_radius of 400 gives /rtp a far wider area than the ring made here, which the
        // harvest check below needs to tell the two apart.
        config("location_cache.enabled", false, "pregen.harvest_locations", true, "pregen.skip_generated", true,
                "custom_worlds.world.max_radius", 400);
        StandInPlayer steve = server.join("Steve", true);
        server.run("Steve /rtp performance");
        menu("Steve");
        click("Steve", 40);
        // 150 blocks is kept as 9 whole chunks (144 blocks) and the inner 64 blocks as 4 chunks,
        // as the menu line and the loaded record below confirm.
        type("Steve", 16, "150");
        click("Steve", 12);
        click("Steve", 12);
        assertTrue(type("Steve", 15, "64").contains("Shape: RING"));
        click("Steve", 31);
        assertTrue(steve.messages().contains("JustRTP » Pre-generation started for world."));
        PregenTask task = plugin.getPregenManager().getTask(server.world());
        tickUntil(() -> !task.isRunning(), 600);

        // Chunks with 16 <= x² + z² <= 81: the 253 of the radius-9 disc minus the 45 with x² + z²
        // <= 15 leaves 208.
        assertEquals(208, task.getCompleted(), "chunks 4 to 9 from the centre");
        // (9, 0) sits on the outer edge and (-3, 3), at distance² 18, just outside the inner 16;
        // (0, 0) and (2, -2), at 0 and 8, fall in the hole.
        assertTrue(server.world().isChunkGenerated(9, 0) && server.world().isChunkGenerated(-3, 3));
        assertFalse(server.world().isChunkGenerated(0, 0) || server.world().isChunkGenerated(2, -2));
        assertTrue(plugin.getLocationCacheManager().getTotalCachedLocations() > 0, "harvested into the cache");
        for (Location spot; (spot = plugin.getLocationCacheManager().poll(server.world())) != null; ) {
            // Shifting by 4 turns block into chunk coordinates, flooring negatives (-1 >> 4 is
            // -1); the bound 9 on the larger axis is the square enclosing the ring.
            assertTrue(Math.max(Math.abs(spot.getBlockX() >> 4), Math.abs(spot.getBlockZ() >> 4)) <= 9,
                    "harvested only from the chunks made, not the wider /rtp radii: " + spot);
        }

        File png = new File(plugin.getDataFolder(), "ring.png");
        server.run("map Steve " + png.getPath());
        BufferedImage map = ImageIO.read(png);
        assertEquals(0xFF52D070, map.getRGB(121, 60), "the east edge of the ring is done");
        assertEquals(0xFF2E333F, map.getRGB(60, 60), "the centre inside the ring is left");
        assertEquals(0xFF52D070, map.getRGB(118, 62), "a chunk fills every pixel it covers, not one");

        click("Steve", 49);
        click("Steve", 42);
        assertTrue(menu("Steve").contains("Shape: RING | Mode: ADAPTIVE | Radius: 144 blocks (inner 64) | Chunks: 208/"));
        File file = new File(plugin.getDataFolder(), "pregen_history.yml");
        // The history file is written some ticks after the run ends, so the test polls for it
        // instead of reading it at once.
        tickUntil(() -> file.isFile()
                && "COMPLETED".equals(YamlConfiguration.loadConfiguration(file).getMapList("history").get(0).get("result")), 100);

        // What a restart does: a new manager loads the file.
        PregenRecord loaded = new PregenManager(plugin).getHistory().get(0);
        // The record keeps radii in chunks, 9 and 4, not the 144 and 64 blocks the menu shows.
        assertEquals(List.of("RING", 9, 4, 208L, "COMPLETED"),
                List.of(loaded.shape(), loaded.radiusChunks(), loaded.innerChunks(), loaded.completed(), loaded.result()));
    }

    @Test
    void walkVisitsEachChunkOfItsShapeOnceAndSkipsGeneratedOnes() {
        // Each case is {shape index, radius, inner radius, chunk count}: a radius-0 square is its
        // one centre chunk, a radius-3 square is 7 × 7 = 49, a radius-5 circle holds the 81 chunks
        // with x² + z² <= 25, and a ring of 5 around 3 drops the 25 with x² + z² < 9, leaving 56.
        int[][] cases = {{0, 0, 0, 1}, {0, 3, 0, 49}, {1, 5, 0, 81}, {2, 5, 3, 56}};
        for (int[] c : cases) {
            Shape shape = Shape.values()[c[0]];
            // The walk is centred on chunk (10, -4), which dx and dz below measure from.
            PregenTask walk = new PregenTask(server.world(), shape, Mode.STEADY, c[1], c[2], 10, -4, 0, 0);
            Set<Long> seen = new HashSet<>();
            for (long[] ch; (ch = walk.nextChunk()) != null; ) {
                long dx = ch[0] - 10, dz = ch[1] + 4;
                // Only a walk with no hole starts at the centre; a ring never visits its centre.
                if (seen.isEmpty() && c[2] == 0) assertEquals(0, dx * dx + dz * dz, "the walk starts at the centre");
                // dx goes into the high 32 bits and dz, masked, into the low ones, so a negative
                // dz cannot sign-extend over dx and two offsets never share a key.
                assertTrue(seen.add(dx << 32 | (dz & 0xFFFFFFFFL)), shape + " visits a chunk twice");
                long d = shape == Shape.SQUARE ? Math.max(Math.abs(dx), Math.abs(dz)) : dx * dx + dz * dz;
                long r = shape == Shape.SQUARE ? c[1] : c[1] * c[1];
                assertTrue(d <= r && d >= (shape == Shape.SQUARE ? c[2] : c[2] * c[2]), shape + " leaves its shape");
            }
            assertEquals(c[3], seen.size(), shape + " radius " + c[1]);
        }

        config("pregen.harvest_locations", false, "pregen.skip_generated", true);
        // Generates the 3 × 3 chunks around chunk (100, 0) beforehand.
        for (int x = 99; x <= 101; x++) for (int z = -1; z <= 1; z++) server.world().getChunkAt(x, z);
        AtomicInteger generated = new AtomicInteger();
        World w = world(generated, null, false);
        // 63 blocks is 3 chunks and x 1600 is chunk 100, so the square covers chunks 97 to 103 by
        // -3 to 3: 49 chunks, 9 already made, 40 left to generate.
        assertTrue(plugin.getPregenManager().start(w, Shape.SQUARE, Mode.STEADY, 63, 0, 1600, 0));
        assertFalse(plugin.getPregenManager().start(w, Shape.CIRCLE, Mode.STEADY, 63, 0, 0, 0), "one run a world");
        PregenTask task = plugin.getPregenManager().getTask(w);
        assertEquals(49, task.getTotal());
        tickUntil(() -> !task.isRunning(), 200);
        assertEquals(49, task.getCompleted());
        assertEquals(40, generated.get(), "the 9 chunks generated before are skipped");
        // (103, 3) is the square's corner; (104, 0) lies one chunk past its edge.
        assertTrue(server.world().isChunkGenerated(103, 3) && !server.world().isChunkGenerated(104, 0));
    }

    @Test
    void adaptiveRunPausesBelowTheFloorAndOnlyAStuckChunkStalls() {
        config("pregen.skip_generated", false, "pregen.harvest_locations", false);
        List<CompletableFuture<Object>> held = new CopyOnWriteArrayList<>();
        World w = world(new AtomicInteger(), held, true);
        PregenManager pregen = plugin.getPregenManager();

        // 17 is under the configured pregen.tps_floor, while the 19 set later is above it.
        server.run("tps 17");
        pregen.start(w, Shape.SQUARE, Mode.ADAPTIVE, 160, 0, 0, 0);
        PregenTask task = pregen.getTask(w);
        server.tick(6);
        assertTrue(task.isPaused());
        assertTrue(held.isEmpty(), "nothing is issued while TPS is under pregen.tps_floor");
        // Moving the last-progress time back two minutes makes the task look idle that long
        // without real waiting; a paused task must not count that as a stall.
        task.lastProgressMillis -= 120_000; // paused for two minutes
        server.tick(2);
        server.run("tps 19");
        server.tick(6);
        assertTrue(task.isRunning() && !task.isPaused(), "resuming after a long pause is no stall");
        assertEquals(6, held.size(), "pregen.parallel_chunks at a time");
        // Completing the six held loads lets them count as done and frees room for the next batch,
        // which is why more futures appear.
        held.forEach(f -> f.complete(null));
        server.tick(2);
        assertEquals(6, task.getCompleted());
        assertTrue(held.size() > 6);

        // stop reports true only when it ended a run; the second call finds none. The stopped run
        // is recorded with its 6 chunks.
        assertTrue(pregen.stop(w));
        assertFalse(pregen.stop(w));
        assertEquals("STOPPED", lastRun().result());
        assertEquals(6, lastRun().completed());

        // Futures from the stopped run stay pending; clearing the list makes the next count start
        // from zero.
        held.clear();
        server.run("tps 5");
        pregen.start(w, Shape.CIRCLE, Mode.STEADY, 160, 0, 0, 0);
        PregenTask stuck = pregen.getTask(w);
        server.tick(4);
        assertEquals(6, held.size(), "STEADY ignores the TPS floor");
        // With six loads held and none completing, a two-minute gap in progress makes the running
        // task stall: it ends, leaves the task map and is recorded as STALLED.
        stuck.lastProgressMillis -= 120_000;
        server.tick(2);
        assertFalse(stuck.isRunning());
        assertNull(pregen.getTask(w));
        assertEquals("STALLED", lastRun().result());
        server.run("tps 20");
    }

    @Test
    void historyKeepsTheNewest25RunsFirstAndTheMenuShows21() {
        PregenManager pregen = plugin.getPregenManager();
        for (int i = 1; i <= 27; i++) {
            // i * 16 blocks is i chunks, so each record's radius tells which start it came from;
            // stopping at once records each run.
            pregen.start(server.world(), Shape.SQUARE, Mode.STEADY, i * 16, 0, 0, 0);
            pregen.stop(server.world());
        }
        List<PregenRecord> history = pregen.getHistory();
        // Runs 1 and 2 are dropped; index 0 is run 27 and index 24 is run 3.
        assertEquals(25, history.size());
        for (int i = 0; i < 25; i++) assertEquals(27 - i, history.get(i).radiusChunks());

        File file = new File(plugin.getDataFolder(), "pregen_history.yml");
        tickUntil(() -> {
            List<Map<?, ?>> saved = YamlConfiguration.loadConfiguration(file).getMapList("history");
            return saved.size() == 25 && saved.get(0).get("radius_chunks").equals(27);
        }, 100);

        server.join("Alice", true);
        server.run("Alice /rtp performance");
        menu("Alice");
        click("Alice", 42);
        String shown = menu("Alice");
        // Splitting with limit -1 keeps a trailing empty part, so parts minus one is the number of
        // entries shown: runs 27 down to 7.
        assertEquals(21, shown.split("Result: Stopped early", -1).length - 1);
        // Slot 10 holds the newest run, 27 chunks or 432 blocks, and slot 34 the 21st, 7 chunks or
        // 112 blocks.
        assertTrue(shown.contains("10: ORANGE_CONCRETE world | Shape: SQUARE | Mode: STEADY | Radius: 432 blocks"));
        assertTrue(shown.contains("34: ORANGE_CONCRETE world | Shape: SQUARE | Mode: STEADY | Radius: 112 blocks"));
    }
}
