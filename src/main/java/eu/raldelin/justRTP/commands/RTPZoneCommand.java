package eu.raldelin.justRTP.commands;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.managers.RTPZoneManager;
import eu.raldelin.justRTP.utils.RTPZone;
import eu.raldelin.justRTP.utils.RtpShape;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /rtpzone} opens the zone menu; {@code /rtpzone setup <id>} creates a zone where the player stands. */
public class RTPZoneCommand implements CommandExecutor {

    private final JustRTP plugin;

    public RTPZoneCommand(JustRTP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLocaleManager().sendMessage(sender, "command.players_only");
            return true;
        }
        if (args.length == 0) {
            plugin.getZoneGuiManager().open(player);
            return true;
        }
        if (!args[0].equalsIgnoreCase("setup")) {
            plugin.getLocaleManager().sendMessage(player, "zone.usage");
            return true;
        }
        if (!plugin.getZoneGuiManager().canManage(player)) {
            plugin.getLocaleManager().sendMessage(player, "command.no_permission");
            return true;
        }
        RTPZoneManager zones = plugin.getRtpZoneManager();
        // zones.yml keeps a zone under its id as a path, where a dot would nest it.
        if (args.length < 2 || args[1].contains(".")) {
            plugin.getLocaleManager().sendMessage(player, "zone.usage");
            return true;
        }
        if (zones.getZone(args[1]) != null) {
            plugin.getLocaleManager().sendMessage(player, "zone.exists", Placeholder.unparsed("zone", args[1]));
            return true;
        }
        RTPZone zone = new RTPZone(args[1], player.getLocation(), 300,
                plugin.getConfigManager().getInt(player, player.getWorld(), "min_radius", 100),
                plugin.getConfigManager().getInt(player, player.getWorld(), "max_radius", 5000),
                RtpShape.fromString(plugin.getConfig().getString("rtp_settings.shape", "ROUND")),
                null, null, List.of(player.getWorld().getName()), false);
        zones.saveZone(zone);
        plugin.getLocaleManager().sendMessage(player, "zone.created", Placeholder.unparsed("zone", zone.getId()));
        return true;
    }
}
