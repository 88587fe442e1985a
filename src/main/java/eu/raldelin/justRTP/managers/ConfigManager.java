package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Typed reads of config.yml, with per-world overrides under {@code custom_worlds}. */
public class ConfigManager {

    private final JustRTP plugin;

    public ConfigManager(JustRTP plugin) {
        this.plugin = plugin;
    }

    public boolean getProxyEnabled() {
        return plugin.getConfig().getBoolean("proxy.enabled", false);
    }

    public String getProxyThisServerName() {
        return plugin.getConfig().getString("proxy.this_server_name", "server");
    }

    /** {@code custom_worlds.<world>.<key>}, then {@code settings.<key>}, then {@code def}. */
    public int getInt(Player player, World world, String key, int def) {
        String worldPath = "custom_worlds." + (world != null ? world.getName() : "") + "." + key;
        if (world != null && plugin.getConfig().isSet(worldPath)) {
            return plugin.getConfig().getInt(worldPath, def);
        }
        return plugin.getConfig().getInt("settings." + key, def);
    }
}
