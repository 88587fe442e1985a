/*
 * Checks that /rtp outcomes reach AnalyticsManager. One successful teleport, then a failed search
 * after the world centre is moved to x = 100000, must yield one teleport, one failure, a 50.0
 * success rate, one teleport for world, and a daily entry for today counting 1.
 */
package eu.raldelin.justRTP.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /rtp teleports and failed searches reach the analytics, per world and per day. */
class AnalyticsRecordingTest extends PluginTest {

    @Test
    void teleportsAndFailuresAreCountedPerWorldAndDay() {
        config("location_cache.enabled", false, "settings.cooldown", 0);
        StandInPlayer steve = server.join("Steve", false);
        server.run("Steve /rtp");
        tickUntil(() -> steve.messages().stream().anyMatch(m -> m.contains("Teleported to")), 20);

        // Every column from x = 20000 on is ocean: no safe spot within the radii.
        config("custom_worlds.world.center_x", 100000);
        assertTrue(server.run("Steve /rtp").contains("No safe spot was found."));

        Map<String, Object> s = plugin.getAnalyticsManager().snapshot();
        assertEquals(1L, s.get("totalTeleports"));
        assertEquals(1L, s.get("totalFailures"));
        assertEquals(50.0, s.get("successRate"));
        assertEquals(Map.of("world", 1L), s.get("perWorld"));
        assertEquals(1L, s.get("today"));
        List<?> daily = (List<?>) s.get("daily");
        // The last daily entry is today's, keyed by the ISO date text of LocalDate; the failure
        // does not raise its count.
        assertEquals(Map.of("date", LocalDate.now().toString(), "count", 1L), daily.get(daily.size() - 1));
    }
}
