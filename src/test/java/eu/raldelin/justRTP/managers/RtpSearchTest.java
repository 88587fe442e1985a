/*
 * Calls the plugin's findSafeLocation directly and checks four rules: a spot on liquid or harmful
 * ground is refused, spots keep to the configured radii, shape and world border, a remembered
 * failing chunk or cell is skipped until a reload clears it, and terrain memory predicts a cell
 * bad after repeated failures. searchAt tries one spot with radius 0, so an empty result means
 * that exact column was refused or skipped, and cover edits the top block between searches and
 * puts it back afterwards.
 */
package eu.raldelin.justRTP.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** The rules a search rests on: the safety check, the radii and border, and the memories of bad areas. */
class RtpSearchTest extends PluginTest {

    /** One attempt at exactly (x, z): radius 0 around that centre. */
    private static Optional<Location> searchAt(int x, int z) {
        // join waits for the asynchronous search, so each check sees its final result.
        return plugin.getRtpService().findSafeLocation(null, server.world(), 1, Optional.of(0), Optional.of(0), x, z).join();
    }

    /** Sets the block at (x, y, z) to {@code type} (AIR clears it again); returns y. */
    private static int cover(int x, int z, Material type, int y) {
        server.world().getBlockAt(x, y, z).setType(type);
        return y;
    }

    @Test
    void safetyCheckRefusesLiquidAndHarmfulGround() {
        config("location_cache.enabled", false, "location_cache.failed_area_memory.enabled", false,
                "location_cache.terrain_memory.enabled", false);
        // One above the highest block, so the placed block becomes the new surface.
        int y = server.world().getHighestBlockYAt(8, 8) + 1;
        for (Material bad : new Material[] {Material.WATER, Material.LAVA, Material.MAGMA_BLOCK, Material.CACTUS, Material.FIRE}) {
            cover(8, 8, bad, y);
            assertTrue(searchAt(8, 8).isEmpty(), "refused on " + bad);
        }
        cover(8, 8, Material.STONE, y);
        Location spot = searchAt(8, 8).orElseThrow();
        // The spot is the block's centre, x and z + 0.5, standing on top of it at y + 1.
        assertEquals(new Location(server.world(), 8.5, y + 1, 8.5), spot, "the block's centre, one above it");
        cover(8, 8, Material.AIR, y);
    }

    @Test
    void spotsStayInsideTheRadiiShapeAndBorder() {
        World world = server.world();
        // Centre (3000, -2000) with radii 1000 to 1100; the bounds checked below allow a little
        // slack around those.
        config("location_cache.enabled", false, "custom_worlds.world.center_x", 3000, "custom_worlds.world.center_z", -2000,
                "custom_worlds.world.min_radius", 1000, "custom_worlds.world.max_radius", 1100);
        for (String shape : new String[] {"ROUND", "SQUARE"}) {
            config("rtp_settings.shape", shape);
            for (int i = 0; i < 10; i++) {
                Location s = plugin.getRtpService().findSafeLocation(null, world, 0, Optional.empty(), Optional.empty()).join().orElseThrow();
                double dx = s.getX() - 3000, dz = s.getZ() + 2000;
                // ROUND measures straight-line distance, SQUARE the larger axis offset.
                double r = shape.equals("ROUND") ? Math.hypot(dx, dz) : Math.max(Math.abs(dx), Math.abs(dz));
                assertTrue(r >= 999 && r <= 1102, shape + " offset " + r);
            }
        }
        config("custom_worlds.world.center_x", 0, "custom_worlds.world.center_z", 0, "custom_worlds.world.min_radius", 100,
                "custom_worlds.world.max_radius", 400, "rtp_settings.shape", "ROUND");
        // A border 600 wide reaches 300 from the centre, short of the 400 max radius, so the
        // border must clip the search.
        world.getWorldBorder().setSize(600);
        for (int i = 0; i < 10; i++) {
            Location s = plugin.getRtpService().findSafeLocation(null, world, 0, Optional.empty(), Optional.empty()).join().orElseThrow();
            assertTrue(world.getWorldBorder().isInside(s), "inside the border: " + s);
        }
        // Restores a wide border for the other tests.
        world.getWorldBorder().setSize(60000000);
    }

    @Test
    void failedAreaMemorySkipsBadChunksAndCells() {
        config("location_cache.enabled", false, "location_cache.failed_area_memory.enabled", true,
                "location_cache.terrain_memory.enabled", false);
        // Four failing chunks of the 4x4-chunk cell (0, 1) make the whole cell bad.
        int[][] flooded = {{8, 72}, {24, 72}, {40, 72}, {56, 72}};
        // Block z 72 is chunk 4, and x 8 to 56 are chunks 0 to 3.
        int[] ys = new int[4];
        for (int i = 0; i < 4; i++) {
            ys[i] = cover(flooded[i][0], flooded[i][1], Material.WATER, server.world().getHighestBlockYAt(flooded[i][0], flooded[i][1]) + 1);
            assertTrue(searchAt(flooded[i][0], flooded[i][1]).isEmpty());
        }
        cover(8, 72, Material.AIR, ys[0]);
        assertTrue(searchAt(8, 72).isEmpty(), "a dried chunk stays skipped while remembered");
        // (24, 88) is chunk (1, 5), never flooded but in the same cell.
        assertTrue(searchAt(24, 88).isEmpty(), "dry land in the same cell is skipped");

        config("location_cache.failed_area_memory.ttl_minutes", 15); // a reload forgets
        assertTrue(searchAt(8, 72).isPresent());
        assertTrue(searchAt(24, 88).isPresent());
        // Clears the other three floods; the first was cleared above.
        for (int i = 1; i < 4; i++) cover(flooded[i][0], flooded[i][1], Material.AIR, ys[i]);
    }

    @Test
    void terrainMemoryPredictsCellsThatKeepFailing() {
        config("location_cache.enabled", false, "location_cache.failed_area_memory.enabled", false,
                "location_cache.terrain_memory.enabled", true, "location_cache.terrain_memory.cell_chunks", 2,
                "location_cache.terrain_memory.min_samples", 3, "location_cache.terrain_memory.exploration_rate", 0.001);
        // With 2-chunk cells, (200, 8) lies in the 32-block cell of x 192 to 223 and z 0 to 31,
        // which also holds (210, 20); (-100, 8) is in another cell.
        int y = cover(200, 8, Material.WATER, server.world().getHighestBlockYAt(200, 8) + 1);
        // Three failures meet min_samples, and the tiny exploration_rate means a cell predicted
        // bad is almost never tried again.
        for (int i = 0; i < 3; i++) assertTrue(searchAt(200, 8).isEmpty());
        cover(200, 8, Material.AIR, y);
        assertTrue(searchAt(200, 8).isEmpty(), "dried, but its 32-block cell is predicted bad");
        assertTrue(searchAt(210, 20).isEmpty(), "so is dry land elsewhere in the cell");
        assertTrue(searchAt(-100, 8).isPresent(), "other cells are searched");

        config("location_cache.terrain_memory.enabled", false);
        // With predictions off, the dry column is searched and a spot found.
        assertFalse(searchAt(210, 20).isEmpty());
    }
}
