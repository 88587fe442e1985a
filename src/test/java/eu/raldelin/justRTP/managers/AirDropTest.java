/*
 * Drives the air drop after /rtp. The player is placed high above the safe spot with slow falling
 * and a canopy entity. While the player glides, toggles, listed commands and fall damage are
 * blocked until a landing, the time limit or a quit ends the glide. Server console lines stand for
 * game actions, and the text they return shows whether the plugin cancelled them. A few ticks
 * after arrival give the glide time to start and its cleanup time to run.
 */
package eu.raldelin.justRTP.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The air drop from /rtp air and from air_rtp.mode always. */
class AirDropTest extends PluginTest {

    /**
     * True if any message received so far contains text.
     */
    private static boolean told(StandInPlayer p, String text) {
        return p.messages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void rtpAirDropsFromTheSkyGuardsTheGlideAndLands() {
        // The blocked command is listed as /Spawn, yet /spawn is blocked below, so the match is
        // expected to ignore case.
        config("location_cache.enabled", false, "settings.cooldown", 0, "air_rtp.enabled", true, "air_rtp.mode", "command",
                "air_rtp.glide.blocked_commands", List.of("/Spawn"));
        StandInPlayer steve = server.join("Steve", false);
        server.run("Steve /rtp air");
        tickUntil(() -> told(steve, "Parachute deployed!"), 20);

        Location at = steve.getLocation();
        // The highest block plus one is the safe spot; adding a drop_height of 120 gives the
        // expected Y.
        int ground = server.world().getHighestBlockYAt(at.getBlockX(), at.getBlockZ());
        assertEquals(ground + 1 + 120, at.getY(), 0.001, "drop_height above the safe spot");
        assertTrue(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        // The canopy is the only spawned entity.
        assertEquals(1, server.world().spawnedEntities().size(), "the canopy");

        assertTrue(server.run("glide Steve").contains("glide toggle cancelled"));
        assertTrue(server.run("fly Steve").contains("flight toggle cancelled"));
        assertTrue(server.run("Steve /spawn").contains("You cannot use that command while gliding."));
        // Moving the player to 30 blocks above the ground stands for a fall, and the damage from
        // that fall must be cancelled while gliding.
        String landing = server.run("tp Steve " + at.getX() + " " + (ground + 30) + " " + at.getZ());
        assertTrue(landing.contains("fall damage cancelled"), landing);

        tickUntil(() -> told(steve, "You landed safely."), 10);
        // Two more ticks let the canopy removal run before entities are counted.
        server.tick(2);
        assertTrue(server.world().spawnedEntities().isEmpty(), "canopy removed");
        assertFalse(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        // After landing, the glide toggle is no longer cancelled.
        assertTrue(server.run("glide Steve").contains("gliding: true"), "no longer guarded");
    }

    @Test
    void refusedRtpAirLeavesNoAirDropForTheNextRtp() {
        config("location_cache.enabled", false, "settings.cooldown", 30, "air_rtp.enabled", true, "air_rtp.mode", "command");
        StandInPlayer sam = server.join("Sam", false);
        server.run("Sam /rtp");
        tickUntil(() -> told(sam, "Teleported to"), 20);
        // The cooldown of 30 refuses the air request; the rest of the test checks that it left
        // nothing behind.
        assertTrue(server.run("Sam /rtp air").contains("You must wait"));
        server.run("perm Sam justrtp.cooldown.bypass true");
        // With the bypass, a plain /rtp goes through and must not turn into an air drop.
        server.run("Sam /rtp");
        tickUntil(() -> sam.messages().stream().filter(m -> m.contains("Teleported to")).count() == 2, 20);
        server.tick(2); // a glide would start on the tick after arrival
        assertFalse(told(sam, "Parachute deployed!"));
    }

    @Test
    void modeAlwaysDropsPermittedPlayersAndTheGlideEndsOnItsTimeLimitOrQuit() {
        config("location_cache.enabled", false, "settings.cooldown", 0, "air_rtp.enabled", true,
                "air_rtp.mode", "always", "air_rtp.glide.max_seconds", 3);
        StandInPlayer alex = server.join("Alex", false);
        // In always mode, a player without justrtp.airrtp still teleports but gets no drop.
        server.run("perm Alex justrtp.airrtp false");
        server.run("Alex /rtp");
        tickUntil(() -> told(alex, "Teleported to"), 20);
        server.tick(2);
        assertFalse(told(alex, "Parachute deployed!"), "no air drop without justrtp.airrtp");

        StandInPlayer kim = server.join("Kim", false);
        StandInPlayer lee = server.join("Lee", false);
        server.run("Kim /rtp");
        server.run("Lee /rtp");
        // Two players glide at once, each with one canopy.
        tickUntil(() -> told(kim, "Parachute deployed!") && told(lee, "Parachute deployed!"), 20);
        assertEquals(2, server.world().spawnedEntities().size());

        // A player who quits mid-glide must have their canopy removed within two ticks.
        server.run("quit Lee");
        server.tick(2);
        assertEquals(1, server.world().spawnedEntities().size(), "the quitter's canopy is gone");

        // A max_seconds of 3 is 60 ticks; the wait allows far more.
        tickUntil(() -> !plugin.getAirRTPManager().isGliding(kim.getUniqueId()), 3000);
        server.tick(2);
        assertTrue(server.world().spawnedEntities().isEmpty());
        assertFalse(told(kim, "You landed safely."), "a timeout is no landing");
        // A move down to Y 100 must now report damage taken.
        String fall = server.run("tp Kim " + kim.getLocation().getX() + " 100 " + kim.getLocation().getZ());
        assertTrue(fall.contains("taken"), "fall damage applies again after the time limit: " + fall);
    }
}
