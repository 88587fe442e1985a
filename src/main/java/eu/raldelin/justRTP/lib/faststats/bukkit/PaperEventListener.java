package eu.raldelin.justRTP.lib.faststats.bukkit;

import com.destroystokyo.paper.event.server.ServerExceptionEvent;
import com.destroystokyo.paper.exception.ServerPluginException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Event listener for Paper-specific events
 * Tracks plugin exceptions attributed to this plugin when using Paper
 *
 * @param metrics the metrics instance. Used to identify the plugin
 */
record PaperEventListener(BukkitMetricsImpl metrics) implements Listener {

    /**
     * Handles Paper's ServerExceptionEvent
     *
     * @param event the ServerExceptionEvent
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerException(ServerExceptionEvent event) {
        if (!(event.getException() instanceof ServerPluginException exception)) {
            return;
        }

        // Only exceptions attributed to this plugin are tracked. Errors from other plugins are
        // ignored.
        if (!exception.getResponsiblePlugin().equals(metrics.plugin())) return;

        // The wrapped cause is reported when present, so the tracked error is the plugin's own
        // throwable rather than Paper's wrapper.
        var throwable = exception.getCause() != null ? exception.getCause() : exception;
        metrics.getErrorTracker().ifPresent(tracker -> tracker.trackError(throwable));
    }
}
