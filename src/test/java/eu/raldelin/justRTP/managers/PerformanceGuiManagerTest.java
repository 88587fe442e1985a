/*
 * Checks the performance menu: its live stats, and the benchmark band and radii that a player sets
 * by clicking a field and typing the value in chat. The helpers tick twice after each click and
 * before each listing, so the menu read is the one reopened after a reply. Typed values are
 * expected to be parsed, bounded and reordered so that the minimum stays below the maximum and the
 * inner radius below the radius.
 */
package eu.raldelin.justRTP.managers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The performance menu's stats, and the benchmark over a band typed in chat. */
class PerformanceGuiManagerTest extends PluginTest {

    /**
     * Two ticks first, so a reopened or refreshed menu is the one listed.
     */
    static String menu(String name) {
        server.tick(2);
        return server.run("inv " + name);
    }

    static void click(String name, int slot) {
        server.run("click " + name + " " + slot);
        server.tick(2);
    }

    /** Clicks a field's button and types the reply in chat; returns the menu reopened after it. */
    static String type(String name, int slot, String reply) {
        // The reply goes through chat, which the menu is expected to take as input rather than
        // broadcast.
        click(name, slot);
        server.run("chat " + name + " " + reply);
        return menu(name);
    }

    @Test
    void showsLiveStatsAndRunsTheBenchmarkOverATypedBand() {
        config("location_cache.enabled", true, "location_cache.smart.min_size", 2, "location_cache.smart.per_player", 0.0);
        StandInPlayer steve = server.join("Steve", true);
        StandInPlayer alex = server.join("Alex", false);
        server.run("Alex /rtp performance");
        // Alex is not an operator, so the last message is a permission refusal.
        assertTrue(alex.messages().get(alex.messages().size() - 1).contains("permission"));

        tickUntil(() -> plugin.getLocationCacheManager().getTotalCachedLocations() == 2, 400);
        // CompletableFuture::new gives tasks that never complete. Of the four, the menu is
        // expected to show three processing and one queued.
        for (int i = 0; i < 4; i++) plugin.getTeleportQueueManager().submit(CompletableFuture::new);
        // Setting up a zone and closing its setup screen leaves one active zone.
        server.run("Steve /rtpzone setup spawnzone");
        server.run("close Steve");
        // Sets the TPS reading that the menu shows.
        server.run("tps 15");
        server.run("Steve /rtp performance");
        String main = menu("Steve");
        assertTrue(main.contains("Cached locations: 2 | Queue size: 1 | Processing now: 3"), main);
        assertTrue(main.contains("TPS: 15.0 | Players: 2 | Memory: "), main);
        assertTrue(main.contains("Active RTP zones: 1"), main);
        assertTrue(main.contains("Band: 100 - 5000"), main);

        // Slot 20 edits the minimum. The reply "abc" is refused and the band stays at 100 - 5000.
        assertTrue(type("Steve", 20, "abc").contains("Benchmark Min Radius: 100"));
        assertTrue(steve.messages().contains("JustRTP » abc is not a whole number of zero or more."), steve.messages().toString());
        // The reply "cancel" ends the input without any change.
        assertTrue(type("Steve", 20, "cancel").contains("Band: 100 - 5000"));
        assertTrue(steve.messages().contains("JustRTP » Input cancelled."));
        type("Steve", 20, "200");
        assertTrue(type("Steve", 24, "900").contains("Band: 200 - 900"));
        // Steve's replies must not reach Alex as chat.
        assertTrue(alex.messages().stream().noneMatch(m -> m.contains("<Steve>")), alex.messages().toString());

        // Slot 22 runs the benchmark. The summary reports out of 15 tries and is also shown in the
        // menu.
        click("Steve", 22);
        String summary = steve.messages().get(steve.messages().size() - 1);
        assertTrue(summary.matches("JustRTP » Benchmark: World world \\| avg \\d+ms \\| min \\d+ms \\| max \\d+ms \\| \\d+/15 found"), summary);
        assertTrue(menu("Steve").contains(summary.substring("JustRTP » Benchmark: ".length())));
    }

    @Test
    void typedValuesAreBoundedAndKeepTheBandAndRadiiOrdered() {
        server.join("Ops", true);
        server.run("Ops /rtp performance");
        menu("Ops");
        // A maximum of 0 leaves the band at 0 - 1, with the minimum pulled below the maximum.
        String m = type("Ops", 24, "0");
        assertTrue(m.contains("Band: 0 - 1"), m);
        // 99999999999 is past the int range. The minimum is capped at 9999999 and the maximum
        // pushed one above it, to 10000000.
        m = type("Ops", 20, "99999999999");
        assertTrue(m.contains("Band: 9999999 - 10000000"), m);
        // A negative maximum is refused and the band stays as it was.
        m = type("Ops", 24, "-5");
        assertTrue(m.contains("Band: 9999999 - 10000000"), m);

        // Slot 40 leads to the radius fields, where 5000000 is capped at 1000000.
        click("Ops", 40);
        m = type("Ops", 16, "5000000");
        assertTrue(m.contains("Radius: 1000000 blocks"), m);
        // Two clicks on slot 12 bring up the inner radius field at slot 15.
        click("Ops", 12);
        click("Ops", 12);
        // An inner radius of 2000000 is held one below the radius, at 999999; then setting the
        // radius to 10 pulls the inner radius down to 9.
        m = type("Ops", 15, "2000000");
        assertTrue(m.contains("Inner Radius: 999999 blocks"), m);
        m = type("Ops", 16, "10");
        assertTrue(m.contains("Inner Radius: 9 blocks") && m.contains("Radius: 10 blocks"), m);
    }
}
