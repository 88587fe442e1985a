/*
 * Prints debug lines, tagged with a category, through the plugin's logger.
 */
package eu.raldelin.justRTP.utils;

import org.bukkit.plugin.java.JavaPlugin;

/** Debug logging, printed only while {@code settings.debug} is true. */
public class RTPLogger {

    private final JavaPlugin plugin;

    public RTPLogger(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void debug(String category, String message) {
        // The flag is read on every call, so a reloaded config takes effect at once.
        if (plugin.getConfig().getBoolean("settings.debug", false)) {
            plugin.getLogger().info("[DEBUG/" + category + "] " + message);
        }
    }
}
