package eu.raldelin.justRTP.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.raldelin.justRTP.JustRTP;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Manages the built-in REST API server.
 * <p>
 * Start/stop lifecycle:
 * <ul>
 *   <li>{@link #start()} self-hosts the web panel.</li>
 *   <li>{@link #stop()} cleanly shuts it down.</li>
 * </ul>
 * {@link #isRunning()} reports whether the API is active.
 */
public class ApiManager {

    private final JustRTP plugin;
    /**
     * Null whenever the server is not running. isRunning() depends on this.
     */
    private HttpServer server;
    private ExecutorService executor;

    public ApiManager(JustRTP plugin) {
        this.plugin = plugin;
    }

    // ----------------------------------------------------------------
    //  Lifecycle
    // ----------------------------------------------------------------

    /**
     * Starts the HTTP server if {@code api.enabled} is {@code true} in api.yml.
     */
    public void start() {
        FileConfiguration cfg = plugin.getApiConfig().get();

        if (!cfg.getBoolean("api.enabled", false)) {
            plugin.getLogger().info("[API] Web panel is disabled (api.enabled=false in api.yml).");
            return;
        }

        // A second start is refused, so stop() must run before a restart.
        if (server != null) {
            plugin.getLogger().warning("[API] Server is already running.");
            return;
        }

        String bindAddress = cfg.getString("api.bind-address", "0.0.0.0").trim();
        int port = cfg.getInt("api.port", 8095);

        // Extract the embedded dashboard to the data folder (first run / upgrade) so
        // the panel is `.html` on disk and admin-editable. See ensureDashboardExtracted.
        ensureDashboardExtracted();

        try {
            InetSocketAddress address = (bindAddress.isEmpty() || "0.0.0.0".equals(bindAddress))
                    ? new InetSocketAddress(port)
                    : new InetSocketAddress(InetAddress.getByName(bindAddress), port);
            // 128 is the backlog of pending connections.
            server = HttpServer.create(address, 128);

            ApiHandler apiHandler = new ApiHandler(plugin);

            // Route /api/v1 to the JSON API; everything else serves the web panel.
            server.createContext("/", exchange -> {
                String p = exchange.getRequestURI().getPath();
                // This is a prefix match, so any path starting with /api/v1 goes to the JSON API.
                if (p != null && p.startsWith("/api/v1")) {
                    apiHandler.handle(exchange);
                } else {
                    handleRoot(exchange);
                }
            });

            // Daemon threads won't block server shutdown
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "JustRTP-API");
                t.setDaemon(true);
                return t;
            });
            // The executor must be set before start(). Without one, HttpServer handles requests on
            // its own dispatcher thread.
            server.setExecutor(executor);
            server.start();

            String displayAddr = ("0.0.0.0".equals(bindAddress) || bindAddress.isEmpty())
                    ? "0.0.0.0" : bindAddress;
            plugin.getLogger().info("+-------------------------------------------------+");
            plugin.getLogger().info("| [API] JustRTP web panel is RUNNING              |");
            plugin.getLogger().info("| Listening on " + padRight(displayAddr + ":" + port, 35) + "|");
            plugin.getLogger().info("+-------------------------------------------------+");

            if ("0.0.0.0".equals(displayAddr)) {
                plugin.getLogger().warning("[API] Bound to all interfaces. Ensure port " + port + " is open/allocated.");
                plugin.getLogger().warning("[API] For production, bind to 127.0.0.1 behind a reverse proxy.");
            }

        } catch (BindException e) {
            plugin.getLogger().severe("[API] *** Port " + port + " is already in use! Change api.port in api.yml. ***");
        } catch (IOException e) {
            plugin.getLogger().severe("[API] *** Failed to start: " + e.getMessage() + " ***");
        }
    }

    /**
     * Copies the embedded {@code dashboard/index.html} out to {@code plugins/JustRTP/dashboard/}
     * whenever it or its version marker is missing or stale (first run or upgrade). The panel
     * is then served from that folder, so admin edits survive a restart until the plugin
     * version changes (delete the {@code .version} file to force a re-extract).
     */
    private void ensureDashboardExtracted() {
        try {
            File dir = new File(plugin.getDataFolder(), "dashboard");
            File index = new File(dir, "index.html");
            File marker = new File(dir, ".version");
            String version = plugin.getPluginMeta().getVersion();
            String have = marker.isFile() ? Files.readString(marker.toPath()).trim() : "";

            // The marker must equal the plugin version exactly after trimming. A missing marker
            // always forces extraction.
            if (index.isFile() && version.equals(have)) return; // up to date — don't clobber admin edits

            dir.mkdirs();
            try (InputStream in = plugin.getResource("dashboard/index.html")) {
                // If the resource is absent, nothing is written. The check repeats on the next
                // start.
                if (in != null) {
                    Files.copy(in, index.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    // The marker is written after the copy, so an interrupted copy is redone on
                    // the next start.
                    Files.writeString(marker.toPath(), version);
                    plugin.getLogger().info("[API] Dashboard ready at plugins/JustRTP/dashboard/ (v" + version + ")");
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[API] Could not extract dashboard: " + e.getMessage());
        }
    }

    /**
     * Serves the web panel (from the dashboard folder), or a JSON status reply when
     * the folder cannot be served.
     */
    private void handleRoot(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Authorization, Content-Type");
        if ("OPTIONS".equals(exchange.getRequestMethod())) {
            // -1 sends the preflight reply with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        // Explicit override; otherwise derived from the data folder.
        String configured = plugin.getApiConfig().get().getString("api.dashboard-path", "");
        String dashboardPath = (configured == null || configured.isBlank())
                ? new File(plugin.getDataFolder(), "dashboard").getPath()
                : configured.trim();

        if (serveDashboard(exchange, dashboardPath)) return;
        sendStatus(exchange);
    }

    /**
     * Serves a file from the dashboard folder, safely (path-traversal guarded) with
     * an SPA fallback to index.html. Returns false if the folder is absent/invalid.
     */
    private boolean serveDashboard(HttpExchange exchange, String dashboardPath) {
        try {
            File base = new File(dashboardPath);
            if (!base.isDirectory()) return false;
            String baseCanon = base.getCanonicalPath();

            String reqPath = exchange.getRequestURI().getPath();
            if (reqPath == null || reqPath.equals("/") || reqPath.isBlank()) reqPath = "/index.html";

            // A path with a leading slash still resolves under base. Comparing canonical paths
            // rejects requests that resolve outside base through "..".
            File target = new File(base, reqPath);
            boolean inside = target.getCanonicalPath().equals(baseCanon)
                    || target.getCanonicalPath().startsWith(baseCanon + File.separator);
            // Missing files, directories and paths outside base all receive index.html with status
            // 200.
            if (!inside || !target.isFile()) {
                // SPA fallback for extensionless routes; still must resolve inside base.
                target = new File(base, "index.html");
                if (!target.getCanonicalPath().startsWith(baseCanon + File.separator) || !target.isFile()) {
                    return false;
                }
            }

            // The whole file is read into memory so its length can be sent as the content length.
            byte[] bytes = Files.readAllBytes(target.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(target.getName()));
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
            return true;
        } catch (IOException e) {
            // Returning false makes handleRoot send the JSON status reply instead.
            return false;
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String body = "{\"service\":\"JustRTP API\",\"status\":\"online\",\"info\":\"The web panel is running. Endpoints live under /api/v1/.\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html")) return "text/html; charset=UTF-8";
        if (n.endsWith(".js") || n.endsWith(".mjs")) return "text/javascript; charset=UTF-8";
        if (n.endsWith(".css")) return "text/css; charset=UTF-8";
        if (n.endsWith(".json") || n.endsWith(".map")) return "application/json; charset=UTF-8";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".ico")) return "image/x-icon";
        if (n.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    /**
     * Stops the HTTP server and shuts down the thread pool.
     * Safe to call even if the server was never started.
     */
    public void stop() {
        if (server != null) {
            // Waits up to 1 second for exchanges in progress.
            server.stop(1);
            server = null;
            plugin.getLogger().info("[API] JustRTP web panel stopped.");
        }
        // The executor is shut down after the server so that in-flight handlers can finish.
        // Threads still busy after 2 seconds are interrupted.
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    /**
     * @return {@code true} if the API server is currently accepting requests
     */
    public boolean isRunning() {
        return server != null;
    }

    /**
     * Generates and persists a new random secret key in {@code api.yml}.
     *
     * @return the generated 32-character hex key
     */
    public String generateSecretKey() {
        // A random UUID without hyphens is 32 hex characters.
        String key = UUID.randomUUID().toString().replace("-", "");
        plugin.getApiConfig().get().set("api.secret-key", key);
        plugin.getApiConfig().save();
        return key;
    }

    private static String padRight(String s, int n) {
        // Pads to 35 characters so the boxed log line aligns. Longer text is not truncated.
        return String.format("%-" + n + "s", s);
    }
}
