/*
 * Runs /rtp end to end through server console lines and checks where players land, what they are
 * told and charged, and how cooldown, delay, cost, the request queue and the location cache work
 * together. plainSettings runs before each test and turns off the cache, cooldown, delay and
 * economy, so each test switches on only what it checks. Time passes only through ticks, so every
 * wait is a tick count. Some tests set back the settings they raised that plainSettings does not
 * cover.
 */
package eu.raldelin.justRTP.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;
import eu.raldelin.justRTP.api.RtpSafetyProvider;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /rtp, with its cooldown, delay, cost and queue, and the location cache it takes from. */
class RtpCommandTest extends PluginTest {

    @BeforeEach
    void plainSettings() {
        config("location_cache.enabled", false, "settings.cooldown", 0, "settings.delay", 0, "economy.enabled", false);
    }

    /**
     * True if any message the player has received so far contains text.
     */
    private static boolean told(StandInPlayer p, String text) {
        return p.messages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void rtpLandsOnSafeGroundInsideTheRadiiThenCoolsDown() {
        // A cooldown of 30 makes the server refuse the second /rtp below.
        config("settings.cooldown", 30);
        StandInPlayer steve = server.join("Steve", false);
        server.run("Steve /rtp");
        tickUntil(() -> told(steve, "Teleported to"), 20);

        Location at = steve.getLocation();
        assertEquals("world", at.getWorld().getName());
        // Horizontal distance from 0,0. The expected band is 100 to 5000 blocks, with one block of
        // slack at the top.
        double distance = Math.hypot(at.getX(), at.getZ());
        assertTrue(distance >= 100 && distance <= 5001, "within custom_worlds.world radii: " + distance);
        assertTrue(at.getWorld().getWorldBorder().isInside(at));
        // Safe ground means a solid block that is not magma, with two free blocks above it for
        // feet and head.
        Block ground = at.getBlock().getRelative(0, -1, 0);
        assertTrue(ground.getType().isSolid() && ground.getType() != Material.MAGMA_BLOCK, "on " + ground);
        assertTrue(at.getBlock().isEmpty() && at.getBlock().getRelative(0, 1, 0).isEmpty());
        assertTrue(told(steve, "Teleported to " + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ() + " in world."));

        String refused = server.run("Steve /rtp");
        assertTrue(refused.contains("You must wait 30s before teleporting again."), refused);
        // With the bypass, the same request is accepted at once and a search starts.
        server.run("perm Steve justrtp.cooldown.bypass true");
        assertTrue(server.run("Steve /rtp").contains("Searching for a safe spot"));
    }

    @Test
    void delayWaitsAndCostIsRefusedOrChargedOnce() {
        config("settings.delay", 2, "economy.enabled", true, "custom_worlds.world.cost", 50.0);
        StandInPlayer alex = server.join("Alex", false);
        // A balance of 30 is below the cost of 50, so the request is refused before any delay
        // starts.
        server.run("money Alex 30");
        assertTrue(server.run("Alex /rtp").contains("You need 50.00 to do that."));

        // money sets the balance rather than adding to it: 120 minus the cost of 50 leaves the 70
        // checked below.
        server.run("money Alex 120");
        assertTrue(server.run("Alex /rtp").contains("Teleporting in 2 seconds"));
        // A second request while the first waits is refused, so it cannot teleport and charge again.
        assertTrue(server.run("Alex /rtp").contains("already on its way"));
        Location spawn = alex.getLocation();
        // A 2 s delay is 40 ticks. After 38 ticks the player must still stand at spawn, and the
        // teleport must follow within 10 more ticks.
        server.tick(38);
        assertEquals(spawn, alex.getLocation(), "nothing happens before the delay is over");
        tickUntil(() -> told(alex, "Teleported to"), 10);
        assertEquals(70.0, server.economy().balance(alex.getUniqueId()), 0.001);

        // With the cost bypass, the second teleport charges nothing, so the balance stays at 70.
        server.run("perm Alex justrtp.cost.bypass true");
        server.run("Alex /rtp");
        tickUntil(() -> alex.messages().stream().filter(m -> m.contains("Teleported to")).count() == 2, 60);
        assertEquals(70.0, server.economy().balance(alex.getUniqueId()), 0.001);
    }

    @Test
    void costNoLongerCoveredWhenTheTeleportComesIsRefused() {
        config("settings.delay", 2, "economy.enabled", true, "custom_worlds.world.cost", 40.0);
        StandInPlayer pat = server.join("Pat", false);
        server.run("money Pat 100");
        // The balance covers the cost of 40 when the request is made, then drops to 10 during the
        // 2 s delay.
        server.run("Pat /rtp");
        server.run("money Pat 10");
        Location spawn = pat.getLocation();
        // The cost is checked again when the teleport is due. Since 10 is below 40, the player is
        // refused, not moved and not charged.
        tickUntil(() -> told(pat, "You need 40.00 to do that."), 60);
        server.tick(5);
        assertEquals(spawn, pat.getLocation());
        assertEquals(10.0, server.economy().balance(pat.getUniqueId()), 0.001);
        server.run("money Pat 100");
        // A fresh request is accepted, which shows the refused request no longer holds the player.
        assertTrue(server.run("Pat /rtp").contains("Teleporting in 2 seconds"), "the request was ended");
        config("custom_worlds.world.cost", 0.0);
    }

    @Test
    void searchOfManySkippedAttemptsEndsAndFreesTheNextRtp() {
        // Attempts are raised to 50000 and the centre is moved 40,000,000 blocks along x, so the
        // test expects every attempt to be skipped. The search must still end with a message
        // within 40 ticks.
        config("settings.delay", 1, "settings.attempts", 50000, "custom_worlds.world.center_x", 40000000);
        StandInPlayer lee = server.join("Lee", false);
        server.run("Lee /rtp");
        tickUntil(() -> told(lee, "No safe spot was found"), 40);
        // The next request is accepted, so the failed search freed the player.
        assertTrue(server.run("Lee /rtp").contains("Teleporting in 1 seconds"));
        config("settings.attempts", 25, "custom_worlds.world.center_x", 0);
    }

    @Test
    void playerLeavingBeforeArrivalFreesTheQueue() {
        StandInPlayer quitter = server.join("Quitter", false);
        server.run("Quitter /rtp");
        // The player quits before the search is done; 5 ticks later, no teleport may remain in
        // processing.
        server.run("quit Quitter");
        server.tick(5);
        assertEquals(0, plugin.getTeleportQueueManager().getProcessingCount());
        assertTrue(quitter.messages().stream().noneMatch(m -> m.contains("Teleported to")));
    }

    @Test
    void locationCacheFillsToItsSizeAndRtpTakesFromIt() {
        // With per_player at 0, min_size 3 is the whole target size.
        config("location_cache.enabled", true, "location_cache.smart.min_size", 3, "location_cache.smart.per_player", 0.0);
        tickUntil(() -> plugin.getLocationCacheManager().getTotalCachedLocations() == 3, 400);
        // 200 more ticks must not add a fourth spot.
        server.tick(200);
        assertEquals(3, plugin.getLocationCacheManager().getTotalCachedLocations(), "filled to the size, no further");

        // Every fresh search now fails, so only a cached spot can bring Sam anywhere.
        RtpSafetyProvider refuseAll = (spot, chunk) -> false;
        server.getServicesManager().register(RtpSafetyProvider.class, refuseAll, plugin, ServicePriority.Normal);
        StandInPlayer sam = server.join("Sam", false);
        server.run("Sam /rtp");
        // Five ticks leave room only for a cached spot. Taking one leaves 2 of the 3.
        tickUntil(() -> told(sam, "Teleported to"), 5);
        assertEquals(2, plugin.getLocationCacheManager().getTotalCachedLocations());
        // Unregistered so the refusing provider stops applying.
        server.getServicesManager().unregister(refuseAll);
    }
}
