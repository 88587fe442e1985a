package eu.raldelin.justRTP.lib.faststats.bukkit;

import eu.raldelin.justRTP.lib.faststats.core.ErrorTracker;

import java.util.Optional;

import org.bukkit.plugin.Plugin;

/**
 * Error tracking for the plugin. No metrics service can be reached, so tracked errors are kept
 * and logged locally.
 */
public final class BukkitMetricsImpl {

    private final Plugin plugin;
    private final ErrorTracker errorTracker;

    public BukkitMetricsImpl(Plugin plugin) {
        this.plugin = plugin;
        this.errorTracker = new ErrorTracker(plugin.getLogger());
        plugin.getServer().getPluginManager().registerEvents(new PaperEventListener(this), plugin);
    }

    public Plugin plugin() {
        return plugin;
    }

    public Optional<ErrorTracker> getErrorTracker() {
        return Optional.of(errorTracker);
    }
}
