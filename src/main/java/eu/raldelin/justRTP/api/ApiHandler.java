package eu.raldelin.justRTP.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.FoliaScheduler;
import eu.raldelin.justRTP.utils.RTPZone;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

// JustRTP dashboard REST API. Routes are dispatched from the request path below "/api/v1/". Protected routes
// resolve an AuthResult (session-cookie/Bearer or the static secret-key) that carries the session's resolved
// permissions: read routes need "view", config writes need "config", settings need "manage".
public class ApiHandler implements HttpHandler {

    private final JustRTP plugin;
    private final Gson gson;

    // In-memory login rate tracking: IP -> list of failed attempt timestamps.
    private final Map<String, List<Long>> failedAttempts = new ConcurrentHashMap<>();
    private static final long RATE_WINDOW_MS = 5 * 60 * 1000L;

    // Serializes config.yml mutations so concurrent PUTs can't clobber each other's keys.
    private final Object configLock = new Object();

    // Only these config keys may be edited from the panel (everything else is viewed read-only).
    private static final Set<String> EDITABLE_PATHS = Set.of(
            "settings.cooldown", "settings.delay", "settings.attempts",
            "settings.debug",
            "economy.enabled",
            "rtp_gui.enabled",
            "first_join_rtp.enabled",
            "respawn_rtp.enabled",
            "jump_rtp.enabled",
            "matchmaking.enabled"
    );

    public ApiHandler(JustRTP plugin) {
        this.plugin = plugin;
        this.gson = new GsonBuilder().serializeNulls().create();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
            exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Authorization, Content-Type");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");

            // The IP allow-list is checked before the OPTIONS preflight, so a disallowed origin
            // gets 403 even on preflight.
            if (!isIpAllowed(exchange)) {
                sendJson(exchange, 403, Map.of("error", "Forbidden"));
                return;
            }
            if ("OPTIONS".equals(method)) {
                exchange.getResponseHeaders().set("Access-Control-Max-Age", "3600");
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            // Strips the "/api/v1" prefix with or without a trailing slash, so "/api/v1" and
            // "/api/v1/" both yield no parts and route to a 404 rather than a liveness probe.
            String stripped = path.replaceFirst("^/api/v1/?", "");
            String[] parts = stripped.isEmpty() ? new String[0] : stripped.split("/");
            route(exchange, method, parts);
        } catch (Throwable t) {
            // Never let a bad request (bad JSON, NumberFormat, runtime exception) crash the handler.
            plugin.getLogger().warning("[API] error on " + method + " " + path + ": " + t);
            try {
                sendJson(exchange, 500, Map.of("error", "Internal server error"));
            } catch (Throwable ignored) {}
        } finally {
            // Drain any unread request body so the keep-alive connection's next request isn't corrupted, then
            // close. exchange.close() is idempotent, unlike sendResponseHeaders() which throws if called twice.
            try {
                // Reading the body again after a handler already consumed it returns no bytes; the
                // drain only matters when a route answered without reading its body. It is discarded as
                // it is read, so a large body is never held in memory.
                try (InputStream body = exchange.getRequestBody()) {
                    if (body != null) body.transferTo(OutputStream.nullOutputStream());
                }
            } catch (Throwable ignored) {}
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String[] parts) throws IOException {
        String resource = parts.length > 0 ? parts[0] : "";

        // /ping and /health are public liveness probes.
        if ("ping".equals(resource) || "health".equals(resource)) {
            Map<String, Object> pong = new LinkedHashMap<>();
            pong.put("ok", true);
            pong.put("name", "JustRTP");
            pong.put("version", plugin.getPluginMeta().getVersion());
            sendJson(exchange, 200, pong);
            return;
        }

        if ("auth".equals(resource)) {
            handleAuth(exchange, method, parts);
            return;
        }

        AuthResult auth = resolveAuth(exchange);
        if (!auth.valid) { sendJson(exchange, 401, Map.of("error", "Unauthorized")); return; }

        switch (resource) {
            case "overview":
                if (denied(auth, "view", exchange)) return;
                if ("GET".equals(method)) handleOverview(exchange);
                else methodNotAllowed(exchange);
                break;
            case "analytics":
                if (denied(auth, "view", exchange)) return;
                if ("GET".equals(method)) sendJson(exchange, 200, plugin.getAnalyticsManager().snapshot());
                else methodNotAllowed(exchange);
                break;
            case "worlds":
                // Any path deeper than /worlds (e.g. /worlds/a/b) goes to the edit branch using
                // only parts[1].
                if (parts.length == 1) {
                    if (denied(auth, "view", exchange)) return;
                    if ("GET".equals(method)) handleWorlds(exchange);
                    else methodNotAllowed(exchange);
                } else { // /worlds/{name}
                    // The method is checked before permission here, so a non-PUT gets 405 even
                    // without "config".
                    if (!"PUT".equals(method)) { methodNotAllowed(exchange); break; }
                    if (denied(auth, "config", exchange)) return;
                    handleEditWorld(exchange, parts[1]);
                }
                break;
            case "zones":
                if (denied(auth, "view", exchange)) return;
                if ("GET".equals(method)) handleZones(exchange); else methodNotAllowed(exchange);
                break;
            case "servers":
                if (denied(auth, "view", exchange)) return;
                if ("GET".equals(method)) handleServers(exchange); else methodNotAllowed(exchange);
                break;
            case "config":
                if ("GET".equals(method)) {
                    if (denied(auth, "view", exchange)) return;
                    handleConfigGet(exchange);
                } else if ("PUT".equals(method)) {
                    if (denied(auth, "config", exchange)) return;
                    handleConfigSet(exchange);
                } else methodNotAllowed(exchange);
                break;
            case "settings":
                // "manage" is checked before the method, unlike /worlds/{name}, so a 403 can come
                // before a 405.
                if (denied(auth, "manage", exchange)) return;
                if ("GET".equals(method)) handleSettings(exchange); else methodNotAllowed(exchange);
                break;
            default:
                sendJson(exchange, 404, Map.of("error", "Not found"));
                break;
        }
    }

    // ==================== AUTH ====================

    private void handleAuth(HttpExchange exchange, String method, String[] parts) throws IOException {
        String sub = parts.length > 1 ? parts[1] : "";
        switch (sub) {
            case "login":    if ("POST".equals(method)) handleLogin(exchange); else methodNotAllowed(exchange); break;
            case "logout":   if ("POST".equals(method)) handleLogout(exchange); else methodNotAllowed(exchange); break;
            case "me":       if ("GET".equals(method)) handleMe(exchange); else methodNotAllowed(exchange); break;
            case "password": if ("POST".equals(method)) handleChangePassword(exchange); else methodNotAllowed(exchange); break;
            default: sendJson(exchange, 404, Map.of("error", "Not found"));
        }
    }

    private void handleLogin(HttpExchange exchange) throws IOException {
        String clientIp = clientIp(exchange);
        if (isRateLimited(clientIp)) {
            exchange.getResponseHeaders().set("Retry-After", "300");
            sendJson(exchange, 429, Map.of("error", "Too many failed attempts. Try again in 5 minutes."));
            return;
        }
        Map<String, String> body = readJsonBody(exchange);
        if (body == null) { sendJson(exchange, 400, Map.of("error", "Invalid JSON body")); return; }

        String username = body.get("username");
        String password = body.get("password");
        if (username == null || password == null) {
            sendJson(exchange, 400, Map.of("error", "username and password required")); return;
        }

        DashboardAuthManager.LoginResult result = plugin.getDashboardAuthManager().validateLogin(username, password);
        // Every non-SUCCESS status is recorded as a failure against the client IP, including
        // unknown usernames.
        if (result.status() != DashboardAuthManager.LoginStatus.SUCCESS) {
            recordFailedAttempt(clientIp);
            // Generic message for every failure mode, so a valid username can't be told apart from a wrong password.
            sendJson(exchange, 401, Map.of("error", "Invalid username or password"));
            return;
        }
        DashboardAuthManager.DashboardSession s = result.session();
        // Cookie lifetime follows the session expiry in whole seconds; an already-expired session
        // gives Max-Age=0, which deletes the cookie.
        long maxAge = Math.max(0, (s.expiry() - System.currentTimeMillis()) / 1000);
        exchange.getResponseHeaders().add("Set-Cookie", buildSessionCookie(exchange, s.sessionId(), maxAge));
        sendJson(exchange, 200, sessionJson(s));
    }

    private void handleLogout(HttpExchange exchange) throws IOException {
        plugin.getDashboardAuthManager().invalidateSession(extractSessionId(exchange));
        // An empty value with Max-Age=0 clears the browser cookie even when no server session was
        // found.
        exchange.getResponseHeaders().add("Set-Cookie", buildSessionCookie(exchange, "", 0));
        sendJson(exchange, 200, Map.of("message", "Logged out"));
    }

    private void handleMe(HttpExchange exchange) throws IOException {
        Optional<DashboardAuthManager.DashboardSession> session =
                plugin.getDashboardAuthManager().getSession(extractSessionId(exchange));
        if (session.isEmpty()) { sendJson(exchange, 401, Map.of("error", "Unauthorized")); return; }
        sendJson(exchange, 200, sessionJson(session.get()));
    }

    private void handleChangePassword(HttpExchange exchange) throws IOException {
        Optional<DashboardAuthManager.DashboardSession> session =
                plugin.getDashboardAuthManager().getSession(extractSessionId(exchange));
        if (session.isEmpty()) { sendJson(exchange, 401, Map.of("error", "Unauthorized")); return; }

        // Rate-limit this under the same scheme as login: a session could otherwise brute-force the
        // *current* password through this endpoint at full speed.
        String ip = clientIp(exchange);
        // The rate check comes after session validation, so unauthenticated callers get 401 and
        // never touch the failure list.
        if (isRateLimited(ip)) {
            exchange.getResponseHeaders().set("Retry-After", "300");
            sendJson(exchange, 429, Map.of("error", "Too many attempts. Try again in 5 minutes."));
            return;
        }

        Map<String, String> body = readJsonBody(exchange);
        if (body == null) { sendJson(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
        String next = body.get("newPassword");
        // Only length is enforced here, with a minimum of eight characters; a missing
        // currentPassword is passed as null to changePassword.
        if (next == null || next.length() < 8) {
            sendJson(exchange, 400, Map.of("error", "New password must be at least 8 characters"));
            return;
        }
        if (!plugin.getDashboardAuthManager()
                .changePassword(session.get().playerUuid(), body.get("currentPassword"), next)) {
            // Wrong current passwords count toward the same per-IP limit as failed logins.
            recordFailedAttempt(ip);
            sendJson(exchange, 400, Map.of("error", "Current password is incorrect"));
            return;
        }
        sendJson(exchange, 200, Map.of("message", "Password changed"));
    }

    private Map<String, Object> sessionJson(DashboardAuthManager.DashboardSession s) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("sessionId", s.sessionId());
        resp.put("playerName", s.playerName());
        resp.put("playerUuid", s.playerUuid().toString());
        resp.put("group", s.group());
        resp.put("isAdmin", s.isAdmin());
        resp.put("permissions", new ArrayList<>(s.permissions()));
        resp.put("avatarUrl", "https://crafatar.com/avatars/" + s.playerUuid() + "?size=64&overlay=true");
        return resp;
    }

    // ==================== OVERVIEW (KPIs) ====================

    private void handleOverview(HttpExchange exchange) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();

        Map<String, Object> server = new LinkedHashMap<>();
        server.put("version", plugin.getPluginMeta().getVersion());
        server.put("software", plugin.getServer().getName());
        // Keeps only the text before the first dash of the Bukkit version string.
        server.put("minecraft", plugin.getServer().getBukkitVersion().split("-")[0]);
        server.put("folia", FoliaScheduler.isFolia());
        server.put("onlinePlayers", plugin.getServer().getOnlinePlayers().size());
        server.put("maxPlayers", plugin.getServer().getMaxPlayers());
        server.put("worlds", plugin.getServer().getWorlds().size());
        server.put("serverName", plugin.getConfigManager().getProxyThisServerName());
        server.put("tps", currentTps());
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, converted to whole MiB with integer division by 1048576.
        server.put("memoryUsedMb", (rt.totalMemory() - rt.freeMemory()) / 1048576);
        server.put("memoryMaxMb", rt.maxMemory() / 1048576);
        try { server.put("uptimeMs", ManagementFactory.getRuntimeMXBean().getUptime()); }
        catch (Throwable t) { server.put("uptimeMs", 0L); }
        out.put("server", server);

        int zoneCount = plugin.getRtpZoneManager() != null ? plugin.getRtpZoneManager().getAllZones().size() : 0;
        out.put("zoneCount", zoneCount);
        out.put("cachedLocations", plugin.getLocationCacheManager() != null
                ? plugin.getLocationCacheManager().getTotalCachedLocations() : 0);
        out.put("proxyEnabled", plugin.getConfigManager().getProxyEnabled());
        out.put("analytics", plugin.getAnalyticsManager().snapshot());
        sendJson(exchange, 200, out);
    }

    // ==================== WORLDS ====================

    private void handleWorlds(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> worlds = new ArrayList<>();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (World w : plugin.getServer().getWorlds()) names.add(w.getName());

        // Reads hold configLock so a concurrent apply cannot change keys between the section
        // lookup and the per-world getters.
        synchronized (configLock) {
            ConfigurationSection custom = plugin.getConfig().getConfigurationSection("custom_worlds");
            // Configured worlds that are not loaded are still listed, with environment "UNKNOWN".
            if (custom != null) names.addAll(custom.getKeys(false));

            for (String name : names) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", name);
                String base = "custom_worlds." + name + ".";
                m.put("configured", custom != null && custom.contains(name));
                // A world without its own radius inherits settings.min_radius/max_radius, or 100
                // and 5000 if those are absent.
                m.put("minRadius", plugin.getConfig().getInt(base + "min_radius",
                        plugin.getConfig().getInt("settings.min_radius", 100)));
                m.put("maxRadius", plugin.getConfig().getInt(base + "max_radius",
                        plugin.getConfig().getInt("settings.max_radius", 5000)));
                m.put("centerX", plugin.getConfig().getInt(base + "center_x", 0));
                m.put("centerZ", plugin.getConfig().getInt(base + "center_z", 0));
                m.put("cost", plugin.getConfig().getDouble(base + "cost", 0.0));
                World world = plugin.getServer().getWorld(name);
                m.put("environment", world != null ? world.getEnvironment().name() : "UNKNOWN");
                worlds.add(m);
            }
        }
        sendJson(exchange, 200, Map.of("worlds", worlds, "total", worlds.size()));
    }

    // PUT /worlds/{name}: updates only supplied fields. Safe, whitelisted config writes.
    private void handleEditWorld(HttpExchange exchange, String name) throws IOException {
        Map<String, Object> body = readJsonObject(exchange);
        if (body == null) { sendJson(exchange, 400, Map.of("error", "Invalid JSON")); return; }
        // The name check runs after the body is read so the body is consumed either way; dots are
        // allowed, which makes a name like "a.b" a nested config path.
        if (name == null || !name.matches("[A-Za-z0-9_./-]{1,64}")) {
            sendJson(exchange, 400, Map.of("error", "Invalid world name")); return;
        }
        String base = "custom_worlds." + name + ".";
        Map<String, Object> writes = new LinkedHashMap<>();
        Integer minR = null, maxR = null;
        // Radii are clamped, not rejected: a minRadius of 40000000 is stored as 30000000, and
        // maxRadius has a floor of 1.
        if (body.get("minRadius") instanceof Number n) { minR = clampInt(n.intValue(), 0, 30000000); writes.put(base + "min_radius", minR); }
        if (body.get("maxRadius") instanceof Number n) { maxR = clampInt(n.intValue(), 1, 30000000); writes.put(base + "max_radius", maxR); }
        // A negative cost is stored as 0.0.
        if (body.get("cost") instanceof Number n) writes.put(base + "cost", Math.max(0, n.doubleValue()));
        if (writes.isEmpty()) { sendJson(exchange, 400, Map.of("error", "Nothing to change")); return; }
        // Reject an inverted radius range with a clear 400 instead of letting it persist into config.yml.
        // A world without its own radius inherits the settings radius, as the world list shows it.
        int effMin = minR != null ? minR : plugin.getConfig().getInt(base + "min_radius",
                plugin.getConfig().getInt("settings.min_radius", 100));
        int effMax = maxR != null ? maxR : plugin.getConfig().getInt(base + "max_radius",
                plugin.getConfig().getInt("settings.max_radius", 5000));
        if (effMin > effMax) {
            sendJson(exchange, 400, Map.of("error", "Minimum radius cannot be larger than the maximum"));
            return;
        }
        // Config writes run through the plugin's scheduler.
        plugin.getFoliaScheduler().runNow(() -> applyConfigWrites(writes));
        sendJson(exchange, 200, Map.of("message", "World updated"));
    }

    // ==================== ZONES ====================

    private void handleZones(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> zones = new ArrayList<>();
        if (plugin.getRtpZoneManager() != null) {
            for (RTPZone z : plugin.getRtpZoneManager().getAllZones()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", z.getId());
                m.put("world", z.getWorldName());
                m.put("interval", z.getInterval());
                m.put("minRadius", z.getMinRadius());
                m.put("maxRadius", z.getMaxRadius());
                m.put("particleStyle", z.getParticleStyle() != null ? z.getParticleStyle().name() : "NONE");
                m.put("hologram", z.getHologramLocation() != null);
                m.put("targets", z.getTargets());
                zones.add(m);
            }
        }
        sendJson(exchange, 200, Map.of("zones", zones, "total", zones.size()));
    }

    // ==================== SERVERS (proxy) ====================

    private void handleServers(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> servers = new ArrayList<>();
        String self = plugin.getConfigManager().getProxyThisServerName();
        List<String> names = new ArrayList<>();
        if (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().isConnected()) {
            try {
                // Waits at most five seconds; a timeout or failure leaves only the local entry.
                names = plugin.getDatabaseManager().getActiveServers()
                        .get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                // fall through to the local-only entry below
            }
        }
        // The local server is put first when the database list lacks it, and the list is never
        // empty in the response.
        if (self != null && !self.isBlank() && !names.contains(self)) names.add(0, self);
        if (names.isEmpty()) names.add(self != null && !self.isBlank() ? self : "this-server");

        for (String n : names) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", n);
            m.put("current", n.equals(self));
            servers.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("servers", servers);
        out.put("proxyEnabled", plugin.getConfigManager().getProxyEnabled());
        out.put("mysqlConnected", plugin.getDatabaseManager() != null && plugin.getDatabaseManager().isConnected());
        sendJson(exchange, 200, out);
    }

    // ==================== CONFIG (whitelisted) ====================

    private void handleConfigGet(HttpExchange exchange) throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        synchronized (configLock) {
            for (String key : EDITABLE_PATHS) values.put(key, plugin.getConfig().get(key));
        }
        sendJson(exchange, 200, Map.of("values", values, "editable", new ArrayList<>(EDITABLE_PATHS)));
    }

    // PUT /config: body {"path":"settings.cooldown","value":30}
    private void handleConfigSet(HttpExchange exchange) throws IOException {
        Map<String, Object> body = readJsonObject(exchange);
        if (body == null) { sendJson(exchange, 400, Map.of("error", "Invalid JSON")); return; }
        // A missing path becomes the string "null", which is not whitelisted and gets 403.
        String path = String.valueOf(body.get("path"));
        Object value = body.get("value");
        // Editing is restricted to the whitelist; any other key is rejected.
        if (!EDITABLE_PATHS.contains(path)) {
            sendJson(exchange, 403, Map.of("error", "That config key is not editable from the panel"));
            return;
        }
        // The value is coerced to the type already stored, so booleans sent as "true" become true,
        // and a number sent for an integer key is truncated, for example 30.7 to 30.
        Object coerced = coerce(value, plugin.getConfig().get(path));
        // Validate numeric ranges before saving.
        String rangeError = validateConfigValue(path, coerced);
        if (rangeError != null) { sendJson(exchange, 400, Map.of("error", rangeError)); return; }
        plugin.getFoliaScheduler().runNow(() -> applyConfigWrites(Map.of(path, coerced)));
        sendJson(exchange, 200, Map.of("message", "Saved", "path", path, "value", coerced));
    }

    // Range-checks numeric config values.
    // Returns an error message, or null if the value is acceptable.
    private String validateConfigValue(String path, Object v) {
        // Non-numeric values pass unchecked unless the key holds a number; only the three settings
        // keys have ranges.
        if (!(v instanceof Number n)) {
            return plugin.getConfig().get(path) instanceof Number ? path + " must be a number" : null;
        }
        // intValue truncates before the range check, so 0.5 seconds of delay is checked and stored
        // as 0.
        int i = n.intValue();
        switch (path) {
            case "settings.cooldown": if (i < 0 || i > 86400) return "cooldown must be between 0 and 86400 seconds"; break;
            case "settings.delay":    if (i < 0 || i > 60) return "delay must be between 0 and 60 seconds"; break;
            case "settings.attempts": if (i < 1 || i > 500) return "attempts must be between 1 and 500"; break;
        }
        return null;
    }

    // Applies a batch of config writes + a single save + reload. Must be invoked on a safe (plugin) thread.
    private void applyConfigWrites(Map<String, Object> writes) {
        // configLock is taken before the file lock; readers take only configLock, so this order
        // keeps the two from deadlocking against each other.
        synchronized (configLock) {
            // Hold the file lock for the mutate+save window; the reload runs after it is released.
            synchronized (plugin.getConfigFileLock()) {
                for (Map.Entry<String, Object> e : writes.entrySet()) {
                    plugin.getConfig().set(e.getKey(), e.getValue());
                }
                plugin.saveConfig();
            }
        }
        // The reload runs outside both locks so that code it calls can take the locks again
        // without blocking.
        plugin.reload();
    }

    // ==================== SETTINGS (RBAC) ====================

    private void handleSettings(HttpExchange exchange) throws IOException {
        DashboardAuthManager am = plugin.getDashboardAuthManager();
        Map<String, Object> groups = new LinkedHashMap<>();
        for (String g : am.listGroups()) groups.put(g, Map.of("permissions", new ArrayList<>(am.permissionsForGroup(g))));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("groups", groups);
        out.put("users", am.listUsers());
        out.put("defaultGroup", am.defaultGroup());
        out.put("availablePermissions", DashboardAuthManager.ALL_PERMISSIONS);
        out.put("activeSessions", am.activeSessionCount());
        sendJson(exchange, 200, out);
    }

    // ==================== AUTH RESOLUTION ====================

    private record AuthResult(boolean valid, Set<String> permissions) {
        /**
         * Permission matching, including the "*" set given to the static key, is left to
         * DashboardAuthManager.hasPermission.
         */
        boolean has(String perm) { return DashboardAuthManager.hasPermission(permissions, perm); }
    }

    private AuthResult resolveAuth(HttpExchange exchange) {
        String token = extractSessionId(exchange);
        // No token means unauthenticated; the caller turns this into a 401 before any permission
        // check.
        if (token == null || token.isEmpty()) return new AuthResult(false, Set.of());
        String secretKey = plugin.getApiConfig().get().getString("api.secret-key", "");
        // The static key is tried before session lookup; an empty or missing key disables it, so
        // an empty bearer token can never match it.
        if (secretKey != null && !secretKey.isEmpty() && constantTimeEquals(secretKey, token)) {
            return new AuthResult(true, Set.of("*")); // static key: treat as full access
        }
        Optional<DashboardAuthManager.DashboardSession> session =
                plugin.getDashboardAuthManager().getSession(token);
        return session.map(s -> new AuthResult(true, s.permissions())).orElse(new AuthResult(false, Set.of()));
    }

    // Returns true (and sends a 403) if the resolved auth lacks the required permission.
    private boolean denied(AuthResult auth, String perm, HttpExchange exchange) throws IOException {
        if (auth.has(perm)) return false;
        sendJson(exchange, 403, Map.of("error", "Forbidden: requires the '" + perm + "' permission"));
        return true;
    }

    // Extracts session token from `Authorization: Bearer <token>` header OR `jrtp_session` cookie.
    private String extractSessionId(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // A Bearer header takes precedence over the cookie, even if both are present.
        if (auth != null && auth.startsWith("Bearer ")) return auth.substring(7);
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String c = part.trim();
                // Cookie values are taken verbatim after the name, with no unquoting or decoding.
                if (c.startsWith("jrtp_session=")) return c.substring("jrtp_session=".length());
            }
        }
        return null;
    }

    private String buildSessionCookie(HttpExchange exchange, String value, long maxAgeSeconds) {
        String cookie = "jrtp_session=" + value + "; Path=/; Max-Age=" + maxAgeSeconds + "; HttpOnly; SameSite=Lax";
        if ("https".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Forwarded-Proto"))) {
            cookie += "; Secure";
        }
        return cookie;
    }

    // ==================== HELPERS ====================

    private int clampInt(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    private double currentTps() {
        try {
            double[] tps = plugin.getServer().getTPS();
            if (tps == null || tps.length <= 0) return 20.0;
            // The first TPS value is capped at 20 and rounded to two decimals, for example 19.876
            // becomes 19.88; failures report 20.0.
            return Math.round(Math.min(20.0, tps[0]) * 100.0) / 100.0;
        } catch (Throwable t) { return 20.0; }
    }

    // Coerces a JSON value to the type of the existing config value so booleans/numbers stay correct.
    private Object coerce(Object value, Object current) {
        // A number sent as text, such as "30", is read as that number.
        if (current instanceof Number && value instanceof String s) {
            try { value = Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) {}
        }
        if (current instanceof Boolean) {
            if (value instanceof Boolean b) return b;
            return Boolean.parseBoolean(String.valueOf(value));
        }
        if (current instanceof Integer && value instanceof Number n) return n.intValue();
        if (current instanceof Double && value instanceof Number n) return n.doubleValue();
        return value;
    }

    // Client IP used for rate limiting + allow IP lists. The X-Forwarded-For header is ONLY honored when
    // api.trust-proxy is enabled and the peer is loopback. Otherwise we use the raw peer address, so a
    // client connecting directly can never spoof its IP via the header and bypass per-IP rate limits.
    private String clientIp(HttpExchange exchange) {
        InetAddress addr = exchange.getRemoteAddress() == null ? null : exchange.getRemoteAddress().getAddress();
        String peer = addr == null ? "unknown" : addr.getHostAddress();
        boolean trustProxy = plugin.getApiConfig().get().getBoolean("api.trust-proxy", false);
        // The forwarded header is read only for loopback peers, so a remote client's header never
        // replaces its peer address.
        if (trustProxy && addr != null && addr.isLoopbackAddress()) {
            String xff = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
            if (xff != null && !xff.isBlank()) {
                // Only the right-most X-Forwarded-For entry is used: the trusted proxy appends the
                // address it saw there, while the entries before it come from the client.
                String[] hops = xff.split(",");
                String last = hops[hops.length - 1].trim();
                if (!last.isEmpty()) return last;
            }
        }
        return peer;
    }

    // Constant-time string compare so the static secret-key can't be recovered via a network timing oracle.
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, String> readJsonBody(HttpExchange exchange) {
        // A login body comes before anyone is known, so at most 64 KiB of a body is read here; a
        // longer one fails to parse.
        try (InputStream in = exchange.getRequestBody()) {
            // Gson parses numbers in an untyped Map as Double, and a non-string field here is not
            // checked before use as a String.
            return gson.fromJson(new String(in.readNBytes(65536), StandardCharsets.UTF_8), Map.class);
        } catch (JsonSyntaxException | IOException e) { return null; }
    }

    private Map<String, Object> readJsonObject(HttpExchange exchange) {
        try (InputStreamReader r = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            // An empty body makes Gson return null, which callers treat as invalid JSON.
            return gson.fromJson(r, Map.class);
        } catch (JsonSyntaxException | IOException e) { return null; }
    }

    private void sendJson(HttpExchange exchange, int status, Object body) {
        try {
            byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The exact length is given because the body is fully built before sending; a second
            // call on the same exchange throws and is swallowed below.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
        } catch (IOException e) {
            // Response may already be partially sent or the client disconnected mid-write. Nothing to recover,
            // and the caller's finally will still exchange.close() so the socket is released.
        }
    }

    private void methodNotAllowed(HttpExchange exchange) { sendJson(exchange, 405, Map.of("error", "Method not allowed")); }

    private boolean isRateLimited(String ip) {
        int limit = plugin.getApiConfig().get().getInt("api.rate-limit-attempts", 10);
        // A limit of zero or below disables the check; recordFailedAttempt skips recording under
        // the same rule, so no entries build up.
        if (limit <= 0) return false;
        long now = System.currentTimeMillis();
        List<Long> attempts = failedAttempts.get(ip);
        if (attempts == null) return false;
        // Guard the list so removal can't race recording (which holds the same monitor). Counting inside the
        // lock also keeps the count consistent with the prune we just did.
        synchronized (attempts) {
            attempts.removeIf(t -> now - t > RATE_WINDOW_MS);
            // Drop empty entries so failedAttempts can't grow without bound across many distinct IPs.
            if (attempts.isEmpty()) {
                // Two-argument remove only drops the entry if it still maps to this exact list, so
                // a list just created by a concurrent recordFailedAttempt for the same IP is not
                // discarded.
                failedAttempts.remove(ip, attempts);
                return false;
            }
            // With the default limit of 10, the tenth failure inside five minutes blocks the next
            // request; failures older than RATE_WINDOW_MS (300000 ms) no longer count.
            return attempts.size() >= limit;
        }
    }

    private void recordFailedAttempt(String ip) {
        int limit = plugin.getApiConfig().get().getInt("api.rate-limit-attempts", 10);
        if (limit <= 0) return; // rate limiting disabled: don't accumulate per-IP entries
        sweepStaleAttempts();
        // computeIfAbsent makes all threads for one IP share a single list, which is then used as
        // the monitor for every add and prune.
        List<Long> attempts = failedAttempts.computeIfAbsent(ip, k -> new ArrayList<>());
        synchronized (attempts) { attempts.add(System.currentTimeMillis()); }
    }

    // Bound memory: under an IP-rotating brute-force the map could otherwise grow with every distinct source.
    // Past a soft cap of 512 tracked IPs, drop entries whose whole window has expired.
    private void sweepStaleAttempts() {
        // Sweeping only starts once more than 512 IPs are tracked, so below that size stale
        // entries are pruned lazily in isRateLimited.
        if (failedAttempts.size() <= 512) return;
        long now = System.currentTimeMillis();
        // Entries still holding a timestamp inside the window are kept, so the map can stay above
        // 512 while many IPs are actively failing.
        failedAttempts.entrySet().removeIf(e -> {
            List<Long> list = e.getValue();
            synchronized (list) {
                list.removeIf(t -> now - t > RATE_WINDOW_MS);
                return list.isEmpty();
            }
        });
    }

    private boolean isIpAllowed(HttpExchange exchange) {
        List<String> allowed = plugin.getApiConfig().get().getStringList("api.allowed-ips");
        if (allowed == null || allowed.isEmpty()) return true;
        // Loopback peers are allowed when trust-proxy is off. With trust-proxy on, a loopback peer is treated
        // as a proxy and the forwarded client IP is checked against the list instead.
        InetAddress addr = exchange.getRemoteAddress() == null ? null : exchange.getRemoteAddress().getAddress();
        boolean trustProxy = plugin.getApiConfig().get().getBoolean("api.trust-proxy", false);
        // A loopback peer with trust-proxy off skips the list entirely; with trust-proxy on it
        // falls through to clientIp, which returns the forwarded address.
        if (!trustProxy && addr != null && addr.isLoopbackAddress()) return true;
        String ip = clientIp(exchange);
        for (String entry : allowed) {
            // Entries are compared as exact strings after trimming, so ranges or CIDR notation are
            // never matched.
            if (entry != null && entry.trim().equals(ip)) return true;
        }
        return false;
    }
}
