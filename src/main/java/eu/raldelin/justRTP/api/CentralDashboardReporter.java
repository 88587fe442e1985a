package eu.raldelin.justRTP.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.task.CancellableTask;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Periodically reports this instance to a central dashboard.
 *
 * <p>Each heartbeat sends the owner's Discord ID (from
 * {@code api.yml → api.owner.discord-id}), the server name, the API port, the
 * plugin version and that it is online, via {@code POST /v1/heartbeat}.
 *
 * <p>The reporter only runs when both {@code api.enabled} and
 * {@code api.central-dashboard.enabled} are {@code true}, and only sends when a
 * Discord ID is set.
 */
public class CentralDashboardReporter {

    private static final String HEARTBEAT_URL = "https://central.dashboard.example/v1/heartbeat";

    /** Application key sent with each heartbeat. */
    private static final String API_KEY = "YOUR_API_KEY";

    private final JustRTP plugin;
    private final HttpClient httpClient;
    private final Gson gson = new Gson();
    private CancellableTask task;

    public CentralDashboardReporter(JustRTP plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /** Starts (or restarts) the heartbeat if enabled in api.yml. Safe to call often. */
    public void start() {
        // Cancelling first means repeated calls never leave two timers running.
        stop();
        if (!isEnabled()) return;

        // The floor is 15 seconds. Example: 60 seconds at 20 ticks per second gives 1200 ticks.
        long seconds = Math.max(15, plugin.getApiConfig().get()
                .getLong("api.central-dashboard.heartbeat-seconds", 60));
        long ticks = seconds * 20L;

        // First beat shortly after startup, then on the configured interval.
        task = plugin.getFoliaScheduler().runTimer(this::beat, 100L, ticks);
        plugin.getLogger().info("[API] Central dashboard heartbeat enabled (every " + seconds + "s).");
    }

    /** Stops the heartbeat task if running. */
    public void stop() {
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
        task = null;
    }

    private boolean isEnabled() {
        FileConfiguration cfg = plugin.getApiConfig().get();
        return cfg.getBoolean("api.central-dashboard.enabled", false)
                && cfg.getBoolean("api.enabled", false);
    }

    private void beat() {
        try {
            // Config is read on every beat, so Discord ID, port and address changes apply without
            // a restart. The enabled flags are checked only in start().
            FileConfiguration cfg = plugin.getApiConfig().get();

            // Nothing is sent without a Discord ID.
            String discordId = cfg.getString("api.owner.discord-id", "");
            if (discordId == null || discordId.isBlank()) return;

            String serverName = plugin.getConfigManager().getProxyThisServerName();
            int port = cfg.getInt("api.port", 8095);

            JsonObject body = new JsonObject();
            body.addProperty("discordId", discordId);
            body.addProperty("serverName", serverName == null ? "" : serverName);
            body.addProperty("port", port);
            body.addProperty("version", plugin.getPluginMeta().getVersion());
            body.addProperty("plugin", "justrtp");
            body.addProperty("online", true);

            String json = gson.toJson(body);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(cfg.getString("api.central-dashboard.url", HEARTBEAT_URL)))
                    .header("Content-Type", "application/json; utf-8")
                    .header("X-API-Key", API_KEY)
                    .header("User-Agent", plugin.getName() + "/" + plugin.getPluginMeta().getVersion())
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            // Fire-and-forget; the response is discarded.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            // Only errors raised while building or submitting the request land here. They are
            // logged only when api.debug is true.
            if (plugin.getApiConfig().get().getBoolean("api.debug", false)) {
                plugin.getLogger().warning("[API] Central dashboard heartbeat failed: " + e.getMessage());
            }
        }
    }
}
