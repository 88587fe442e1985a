/*
 * Checks one full enable and disable cycle on the server booted by PluginTest. It first expects
 * the four default YAML files in the data folder, a non-null object from each listed manager
 * getter, executors for rtp and rtpzone, and the API not running. It then records an analytics
 * teleport and sends Steve on a forced-air teleport until he glides. Finally it shuts the server
 * down and inspects what the disable path left behind: invalid spawned entities, no slow falling,
 * a disabled plugin, analytics.yml counting two teleports, and terrain_memory.dat on disk.
 */
package eu.raldelin.justRTP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The host enables the plugin with every manager joined; disabling it ends glides and saves its state. */
class JustRTPTest extends PluginTest {

    @Test
    void enablesWithEveryManagerAndDisablesCleanly() {
        File data = plugin.getDataFolder();
        for (String name : new String[] {"config.yml", "api.yml", "messages.yml", "zones.yml"}) {
            assertTrue(new File(data, name).isFile(), name + " written on first run");
        }
        for (Object manager : new Object[] {plugin.getFoliaScheduler(), plugin.getRTPLogger(), plugin.getApiConfig(),
                plugin.getConfigManager(), plugin.getLocaleManager(), plugin.getVaultHook(), plugin.getAnalyticsManager(),
                plugin.getDatabaseManager(), plugin.getRtpZoneManager(), plugin.getAirRTPManager(),
                plugin.getLocationCacheManager(), plugin.getRtpService(), plugin.getTeleportQueueManager(),
                plugin.getPartyManager(), plugin.getPartyGuiManager(), plugin.getZoneGuiManager(), plugin.getPregenManager(),
                plugin.getPerformanceGuiManager(), plugin.getDashboardManager(), plugin.getDashboardAuthManager(),
                plugin.getApiManager()}) {
            assertNotNull(manager);
        }
        assertNotNull(server.getPluginCommand("rtp").getExecutor());
        assertNotNull(server.getPluginCommand("rtpzone").getExecutor());
        assertFalse(plugin.getApiManager().isRunning(), "the web panel stays off while api.enabled is false");

        plugin.getAnalyticsManager().recordTeleport("world", 3);
        StandInPlayer steve = server.join("Steve", false);
        plugin.getAirRTPManager().markForcedAir(steve);
        // markForcedAir is called before the teleport because the glide that tickUntil waits for
        // below comes from this mark; the remaining arguments are passed as null, 0 or false.
        plugin.getRtpService().teleportPlayer(steve, new Location(server.world(), 0.5, 72, 0.5), null, null, 0, false, null);
        tickUntil(() -> plugin.getAirRTPManager().isGliding(steve.getUniqueId()), 10);
        // Two more ticks pass after gliding starts, so that the spawned entities exist before the
        // canopy assertion.
        server.tick(2);
        assertFalse(server.world().spawnedEntities().isEmpty(), "the canopy is up");
        // Shutdown disables the plugin; every assertion after it checks the state the disable step
        // left.
        server.shutdown();

        assertTrue(server.world().spawnedEntities().stream().noneMatch(Entity::isValid), "disabling ends the glide and its canopy");
        assertFalse(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));

        assertFalse(plugin.isEnabled());
        YamlConfiguration analytics = YamlConfiguration.loadConfiguration(new File(data, "analytics.yml"));
        // Expected 2: the direct recordTeleport call plus the teleport made by teleportPlayer,
        // both present in the file written on disable.
        assertEquals(2, analytics.getLong("totals.teleports"), "the recorded one and the teleport");
        assertTrue(new File(data, "terrain_memory.dat").isFile());
    }
}
