package eu.raldelin.justRTP.listeners;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.managers.AirRTPManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;

/** Guards air-drop glides (fall damage, elytra, flight, commands) and cleans up when a player quits. */
public class RTPListener implements Listener {

    private final JustRTP plugin;

    public RTPListener(JustRTP plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onFall(EntityDamageEvent event) {
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL && event.getEntity() instanceof Player player
                && plugin.getAirRTPManager().cancelFallDamage(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        if (event.isGliding() && event.getEntity() instanceof Player player
                && plugin.getAirRTPManager().blockElytraFor(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlight(PlayerToggleFlightEvent event) {
        if (event.isFlying() && plugin.getAirRTPManager().blockFlightFor(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String label = event.getMessage().substring(1).split(" ", 2)[0];
        // A namespaced label such as "essentials:home" is checked by its plain name.
        label = label.substring(label.indexOf(':') + 1);
        if (plugin.getAirRTPManager().isAirCommandBlocked(event.getPlayer().getUniqueId(), label)) {
            event.setCancelled(true);
            plugin.getLocaleManager().sendMessage(event.getPlayer(), "air_rtp.command_blocked");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getPartyManager().handlePlayerQuit(player);
        AirRTPManager air = plugin.getAirRTPManager();
        air.endGlide(player, false);
        air.clearPendingAir(player.getUniqueId());
    }
}
