/*
 * Exercises the REST API and web panel over real HTTP on 127.0.0.1. startApi picks a free port,
 * enables and starts the API, joins Steve as op and Alex with the dashboard permission, and
 * creates Steve's account first so that he becomes Owner. password reads the password from the
 * chat reply to /rtp dashboard. call sends requests under /api/v1/ unless the path starts with a
 * slash, and Res wraps the reply with JSON and header access. The tests cover login, cookies and
 * logout, read routes, validated config and world writes, the static key, address allow lists,
 * group permissions, session expiry and per-address login limits.
 */
package eu.raldelin.justRTP.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/** The REST API and web panel through real HTTP on 127.0.0.1, accounts from /rtp dashboard. */
class ApiTest extends PluginTest {

    /**
     * One client serves every test, and HTTP/1.1 is fixed for all requests.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static String base;

    @BeforeAll
    static void startApi() throws Exception {
        // Binding port 0 on loopback lets the OS choose a free port; the socket is closed by the
        // end of the try block, before the API binds that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            api().set("api.port", s.getLocalPort());
            base = "http://127.0.0.1:" + s.getLocalPort();
        }
        api().set("api.enabled", true); // bind-address 127.0.0.1 by default
        plugin.getApiManager().start();
        for (String line : new String[] {"join Steve op", "join Alex", "perm Alex justrtp.command.dashboard true"}) server.run(line);
        password("Steve"); // the first account claims the owner
    }

    private static FileConfiguration api() { return plugin.getApiConfig().get(); }

    /**
     * raw is kept so that header() can read any response header; orElseThrow fails the test when
     * the header is absent.
     */
    record Res(int status, String body, HttpResponse<String> raw) {
        JsonObject json() { return new Gson().fromJson(body, JsonObject.class); }
        String header(String name) { return raw.headers().firstValue(name).orElseThrow(); }
    }

    /** headers: name, value pairs; a header "Bearer" stands for Authorization: Bearer. */
    private static Res call(String method, String path, String json, String... headers) throws Exception {
        // A path starting with / is sent as is, for the panel and its files; any other path
        // becomes an API route under /api/v1/. A null json sends no body.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + (path.startsWith("/") ? path : "/api/v1/" + path))).method(method,
                json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        for (int i = 0; i < headers.length; i += 2) {
            // "Bearer" is a shorthand name, e.g. the pair Bearer, abc becomes Authorization:
            // Bearer abc; any other pair is sent unchanged.
            if (headers[i].equals("Bearer")) b.header("Authorization", "Bearer " + headers[i + 1]);
            else b.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        return new Res(r.statusCode(), r.body(), r);
    }

    private static Res get(String path, String bearer) throws Exception { return call("GET", path, null, "Bearer", bearer); }

    private static Res put(String path, String json, String bearer) throws Exception { return call("PUT", path, json, "Bearer", bearer); }

    /**
     * The JSON is built by concatenation, so user and pw must not contain quotes or backslashes.
     */
    private static String creds(String user, String pw) { return "{\"username\":\"" + user + "\",\"password\":\"" + pw + "\"}"; }

    /**
     * value is inserted raw, so callers pass JSON text: "\"x\"" for a string, "61" for a number.
     */
    private static String setting(String path, String value) { return "{\"path\":\"" + path + "\",\"value\":" + value + "}"; }

    /** Runs /rtp dashboard as the player and returns the password it was told. */
    private static String password(String name) {
        // Messages are scanned from newest to oldest, so the password from this run is found
        // before any older one.
        server.run(name + " /rtp dashboard");
        List<String> msgs = server.player(name).messages();
        for (int i = msgs.size() - 1; i >= 0; i--) {
            // A message must contain "password" and an alphanumeric word ending in a full stop;
            // with no match, the test fails and prints every message.
            Matcher m = Pattern.compile("password ([A-Za-z0-9]+)\\.").matcher(msgs.get(i));
            if (m.find()) return m.group(1);
        }
        throw new AssertionError(msgs.toString());
    }

    private static String login(String name) throws Exception {
        // Each login first fetches a fresh password through /rtp dashboard, then returns the
        // sessionId from the JSON body.
        Res r = call("POST", "auth/login", creds(name, password(name)));
        assertEquals(200, r.status(), r.body());
        return r.json().get("sessionId").getAsString();
    }

    @Test
    void accountLoginMeLogoutAndPassword() throws Exception {
        // ping answers without any credentials.
        assertEquals(200, call("GET", "ping", null).status());
        String pw = password("Steve");
        assertFalse(String.join("\n", server.player("Alex").messages()).contains(pw), "the password goes to Steve alone");

        assertEquals(401, call("POST", "auth/login", creds("Steve", "wrong-one")).status());
        // Lower-case steve still logs in with Steve's password, and as the first account he
        // belongs to the Owner group.
        Res login = call("POST", "auth/login", creds("steve", pw));
        assertEquals(200, login.status());
        assertEquals("Owner", login.json().get("group").getAsString());
        // The cookie's name=value part must be jrtp_session set to the same sessionId as the body;
        // both the cookie and the Bearer header then work for auth/me.
        String cookie = login.header("Set-Cookie").split(";")[0];
        String sid = login.json().get("sessionId").getAsString();
        assertEquals("jrtp_session=" + sid, cookie);
        assertEquals("Steve", call("GET", "auth/me", null, "Cookie", cookie).json().get("playerName").getAsString());
        assertEquals(200, get("auth/me", sid).status());

        String change = "{\"currentPassword\":\"%s\",\"newPassword\":\"%s\"}";
        // A new password that is too short and a wrong current password both give 400;
        // "longenough" with the right current password succeeds and works for a new login.
        assertEquals(400, call("POST", "auth/password", change.formatted(pw, "short"), "Cookie", cookie).status());
        assertEquals(400, call("POST", "auth/password", change.formatted("not-it", "longenough"), "Cookie", cookie).status());
        assertEquals(200, call("POST", "auth/password", change.formatted(pw, "longenough"), "Cookie", cookie).status());
        assertEquals(200, call("POST", "auth/login", creds("Steve", "longenough")).status());

        Res out = call("POST", "auth/logout", null, "Cookie", cookie);
        // Logout expires the cookie with Max-Age=0, and the old cookie value then gets 401.
        assertTrue(out.header("Set-Cookie").contains("Max-Age=0"));
        assertEquals(401, call("GET", "auth/me", null, "Cookie", cookie).status());
    }

    @Test
    void readRoutes() throws Exception {
        // This zone makes zoneCount 1 in the overview.
        server.run("Steve /rtpzone setup spawnzone");
        String sid = login("Steve");
        Res overview = get("overview", sid);
        assertEquals("StandIn", overview.json().getAsJsonObject("server").get("software").getAsString());
        assertEquals(1, overview.json().get("zoneCount").getAsInt());
        assertTrue(get("analytics", sid).json().has("daily"));
        assertTrue(get("worlds", sid).body().contains("{\"name\":\"world\""));
        assertTrue(get("zones", sid).body().contains("{\"id\":\"spawnzone\""));
        assertTrue(get("servers", sid).body().contains("\"current\":true"));
        assertTrue(get("config", sid).json().getAsJsonObject("values").has("settings.cooldown"));
        // An unknown route gives 404, a wrong method on a known route 405, and no credentials 401.
        assertEquals(404, get("nothing-here", sid).status());
        assertEquals(405, call("DELETE", "zones", null, "Bearer", sid).status());
        assertEquals(401, call("GET", "overview", null).status());
    }

    @Test
    void worldAndConfigWritesSaveAndReload() throws Exception {
        String sid = login("Steve");
        // A minimum above the maximum gives 400, and so does a body holding only radius. The valid
        // write is applied later, so the test polls the config.
        assertEquals(400, put("worlds/world", "{\"minRadius\":900,\"maxRadius\":200}", sid).status());
        assertEquals(400, put("worlds/world", "{\"radius\":5}", sid).status());
        assertEquals(200, put("worlds/world", "{\"minRadius\":200,\"maxRadius\":900,\"cost\":12.5}", sid).status());
        tickUntil(() -> plugin.getConfig().getInt("custom_worlds.world.max_radius") == 900, 20);

        // mysql.password is refused outright with 403, and a delay of 61 fails its range check
        // with 400.
        assertEquals(403, put("config", setting("mysql.password", "\"x\""), sid).status());
        assertEquals(400, put("config", setting("settings.delay", "61"), sid).status());
        // messages.yml changed on disk: the reload after the config write reads it again
        File messages = new File(plugin.getDataFolder(), "messages.yml");
        // messages.yml is changed on disk before the config write; the reply to /rtp dashboard key
        // later shows the new text, which proves the reload read the file again.
        YamlConfiguration m = YamlConfiguration.loadConfiguration(messages);
        m.set("messages.dashboard.key", "Reloaded key: <key>");
        m.save(messages);
        assertEquals(200, put("config", setting("settings.cooldown", "45"), sid).status());
        tickUntil(() -> plugin.getConfig().getInt("settings.cooldown") == 45, 20);
        FileConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
        assertEquals(45, saved.getInt("settings.cooldown"));
        assertEquals(12.5, saved.getDouble("custom_worlds.world.cost"));
        assertTrue(server.run("Steve /rtp dashboard key").contains("Reloaded key: "));
        assertEquals(200, call("GET", "ping", null).status(), "the API keeps serving after reload()");
    }

    @Test
    void staticKeyAllowListAndPanel() throws Exception {
        assertTrue(server.run("Alex /rtp dashboard key").contains("do not have permission"));
        String out = server.run("Steve /rtp dashboard key");
        // The key is whatever follows the last ": " in the reply. It must be 32 characters long
        // and work as a bearer, while the key with one extra character gets 401.
        String key = out.substring(out.lastIndexOf(": ") + 2).trim();
        assertEquals(32, key.length(), out);
        assertEquals(200, get("settings", key).status());
        assertEquals(401, call("GET", "settings", null, "Bearer", key + "0").status());

        // These settings are set on the live api.yml object and take effect without a save; with
        // trust-proxy on, the X-Forwarded-For header decides the client address.
        api().set("api.allowed-ips", List.of("10.0.0.8"));
        api().set("api.trust-proxy", true);
        try {
            assertEquals(403, call("GET", "ping", null, "X-Forwarded-For", "10.0.0.9").status());
            assertEquals(200, call("GET", "ping", null, "X-Forwarded-For", "10.0.0.8").status());
            // With several entries, the last one decides.
            assertEquals(200, call("GET", "ping", null, "X-Forwarded-For", "192.168.1.20, 10.0.0.8").status(),
                    "the address the proxy appended, not the client's own entry");
            api().set("api.trust-proxy", false);
            // With trust-proxy off the header is ignored, and the real loopback address passes.
            assertEquals(200, call("GET", "ping", null, "X-Forwarded-For", "10.0.0.9").status(), "loopback is allowed");
        } finally {
            // The allow list is emptied in finally, so a failed assertion does not block later
            // tests.
            api().set("api.allowed-ips", List.of());
        }

        Res panel = call("GET", "/", null);
        assertEquals("text/html; charset=UTF-8", panel.header("Content-Type"));
        assertTrue(panel.body().contains("<title>RTP Web Panel</title>"));
        // A ../ path must not expose the contents of api.yml.
        Res outside = call("GET", "/../api.yml", null);
        assertFalse(outside.body().contains("secret-key"), "a file outside the dashboard folder is not served");
    }

    @Test
    void permissionsFollowTheGroup() throws Exception {
        // Alex's group may read the overview but gets 403 on settings, on config writes and on
        // world writes.
        String sid = login("Alex");
        assertEquals(200, get("overview", sid).status());
        assertEquals(403, get("settings", sid).status());
        assertEquals(403, put("config", setting("settings.cooldown", "5"), sid).status());
        assertEquals(403, put("worlds/world", "{\"cost\":1}", sid).status());
        api().set("api.dashboard.users.Alex", "Admin"); // applies to the open session on its next request
        try {
            assertEquals(200, get("settings", sid).status());
        } finally {
            // Setting null removes the group mapping again.
            api().set("api.dashboard.users.Alex", null);
        }
    }

    @Test
    void valuesAreCoercedAndRangeChecked() throws Exception {
        String sid = login("Steve");
        // The string "true" comes back as boolean true, and 30.7 is stored as 30 for the integer
        // cooldown.
        Res debug = put("config", setting("settings.debug", "\"true\""), sid);
        assertTrue(debug.json().get("value").getAsBoolean());
        assertEquals("30", put("config", setting("settings.cooldown", "30.7"), sid).json().get("value").toString());
        // Values out of range give 400: attempts 501, a cooldown of -1, and "90000" as text, which
        // is parsed first and then checked.
        assertEquals(400, put("config", setting("settings.attempts", "501"), sid).status());
        assertEquals(400, put("config", setting("settings.cooldown", "-1"), sid).status());
        assertEquals(400, put("config", setting("settings.cooldown", "\"90000\""), sid).status(), "a number as text is checked");
        // "0" as text is accepted for delay and returned as the number 0.
        assertEquals("0", put("config", setting("settings.delay", "\"0\""), sid).json().get("value").toString());
        // World values are clamped instead of refused: min -5 becomes 0, max 40000000 becomes
        // 30000000, and cost -3 becomes 0.0.
        assertEquals(200, put("worlds/world", "{\"minRadius\":-5,\"maxRadius\":40000000,\"cost\":-3}", sid).status());
        tickUntil(() -> plugin.getConfig().getInt("custom_worlds.world.max_radius") == 30000000, 20);
        assertEquals(0, plugin.getConfig().getInt("custom_worlds.world.min_radius"));
        assertEquals(0.0, plugin.getConfig().getDouble("custom_worlds.world.cost"));
        assertTrue(plugin.getConfig().getBoolean("settings.debug"));
        assertEquals(30, plugin.getConfig().getInt("settings.cooldown"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void sessionsExpireAndSlide() throws Exception {
        // The private sessions map is read by reflection, so that expiry times can be set
        // directly.
        Field f = DashboardAuthManager.class.getDeclaredField("sessions");
        f.setAccessible(true);
        Map<String, DashboardAuthManager.DashboardSession> sessions =
                (Map<String, DashboardAuthManager.DashboardSession>) f.get(plugin.getDashboardAuthManager());
        String sid = login("Alex");
        DashboardAuthManager.DashboardSession s = sessions.get(sid);
        long now = System.currentTimeMillis(), hour = 3_600_000L;
        // A new session expires about now + 168 h, checked to within one minute.
        assertTrue(Math.abs(s.expiry() - (now + 168 * hour)) < 60_000, "168 hours by default");
        // The entry is replaced by a session with the same fields and expiry t.
        LongConsumer expireAt = t -> sessions.put(sid, new DashboardAuthManager.DashboardSession(sid, s.playerUuid(),
                s.playerName(), s.group(), s.permissions(), t));

        // With 48 h left a request keeps the expiry unchanged; with 1 h left a request extends it
        // beyond now + 167 h.
        expireAt.accept(now + 48 * hour);
        assertEquals(200, get("auth/me", sid).status());
        assertEquals(now + 48 * hour, sessions.get(sid).expiry(), "more than a day left: unchanged");
        expireAt.accept(now + hour);
        assertEquals(200, get("overview", sid).status());
        assertTrue(sessions.get(sid).expiry() > now + 167 * hour, "less than a day left: slides to a full duration");
        // A session past its expiry gets 401 and is removed from the map.
        expireAt.accept(now - 1);
        assertEquals(401, get("overview", sid).status());
        assertFalse(sessions.containsKey(sid), "an expired session is dropped");
    }

    @Test
    void failedLoginsAreLimitedPerAddress() throws Exception {
        String good = creds("Alex", password("Alex")), bad = creds("Alex", "nope");
        api().set("api.rate-limit-attempts", 3);
        api().set("api.trust-proxy", true);
        try {
            for (int i = 0; i < 3; i++) assertEquals(401, call("POST", "auth/login", bad, "X-Forwarded-For", "10.0.0.7").status());
            Res limited = call("POST", "auth/login", good, "X-Forwarded-For", "10.0.0.7");
            assertEquals(429, limited.status());
            assertEquals("300", limited.header("Retry-After"));
            assertEquals(200, call("POST", "auth/login", good, "X-Forwarded-For", "10.0.0.6").status(), "another address");
            api().set("api.rate-limit-attempts", 0);
            assertEquals(200, call("POST", "auth/login", good, "X-Forwarded-For", "10.0.0.7").status(), "0 turns it off");
        } finally {
            // The limit is set back to 10 and trust-proxy back to off in finally, for the tests
            // that follow.
            api().set("api.rate-limit-attempts", 10);
            api().set("api.trust-proxy", false);
        }
    }
}
