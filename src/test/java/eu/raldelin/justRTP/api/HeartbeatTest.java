/*
 * Checks the plugin's periodic heartbeat POST to a central dashboard, using a local HTTP receiver
 * that records each request it gets. The receiver starts once for the class on a free loopback
 * port. Before each test, configure rewrites the API settings to point at the receiver and clears
 * the recorded beats, so a test only sees its own beats. Tests move time forward with server
 * ticks, then wait briefly in real time, because requests arrive on the receiver's own thread. The
 * test that disables the plugin is ordered last.
 */
package eu.raldelin.justRTP.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.raldelin.justRTP.PluginTest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The central dashboard heartbeat, received on 127.0.0.1; the server is ticked (20 ticks = 1 s). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeartbeatTest extends PluginTest {

    /**
     * Shared by all tests; it is started in startReceiver and stopped in stopReceiver.
     */
    private static HttpServer receiver;
    /**
     * The receiver's handler thread fills this queue and the test thread drains it; a
     * LinkedBlockingQueue lets the test wait on it with a timeout.
     */
    private static final BlockingQueue<HttpExchange> beats = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port; configure reads it back through getAddress to
        // build the dashboard URL.
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/v1/heartbeat", ex -> {
            // The body is read and kept as an attribute before the exchange is closed, because the
            // stream cannot be read after that.
            ex.setAttribute("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            beats.add(ex);
            // Status 204 with a length of -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
    }

    @AfterAll
    static void stopReceiver() { receiver.stop(0); }

    @BeforeEach
    void configure() {
        FileConfiguration api = plugin.getApiConfig().get();
        api.set("api.enabled", true);
        api.set("api.port", 18123); // only reported in the heartbeat; the panel itself is not started here
        api.set("api.central-dashboard.enabled", true);
        api.set("api.central-dashboard.url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/v1/heartbeat");
        api.set("api.central-dashboard.heartbeat-seconds", 20);
        api.set("api.owner.discord-id", "123456789");
        // Clears beats left from an earlier test so they cannot satisfy this test's checks.
        beats.clear();
    }

    /**
     * Returns null if no beat arrives within waitMs of real time. Short waits prove that no beat
     * came; 3000 ms waits allow for a beat still in flight.
     */
    private static HttpExchange beat(long waitMs) throws InterruptedException { return beats.poll(waitMs, TimeUnit.MILLISECONDS); }

    @Test
    @Order(3)
    void postsTheHeartbeatOnItsIntervalUntilDisabled() throws Exception {
        plugin.reload(); // restarts the reporter with the settings above
        // At 20 ticks per second the first beat is due at tick 100, which is 5 s after the start:
        // 99 ticks give nothing and the 100th gives the beat.
        server.tick(99);
        assertNull(beat(200));
        server.tick(1);
        HttpExchange first = beat(3000);
        assertNotNull(first, "first beat 100 ticks after the start");
        assertEquals("YOUR_API_KEY", first.getRequestHeaders().getFirst("X-API-Key"));
        assertEquals("JustRTP/1.0.0", first.getRequestHeaders().getFirst("User-Agent"));
        JsonObject body = new Gson().fromJson((String) first.getAttribute("body"), JsonObject.class);
        assertEquals("123456789", body.get("discordId").getAsString());
        assertEquals(plugin.getConfigManager().getProxyThisServerName(), body.get("serverName").getAsString());
        assertEquals(18123, body.get("port").getAsInt());
        assertEquals("1.0.0", body.get("version").getAsString());
        assertEquals(true, body.get("online").getAsBoolean());

        // With heartbeat-seconds at 20, the next beat is due 400 ticks after the first, so 399
        // ticks give nothing and one more gives it.
        server.tick(399);
        assertNull(beat(200));
        server.tick(1);
        assertNotNull(beat(3000), "then every 20 s");

        // After disabling, 1000 ticks (50 s) span more than two intervals, yet no beat may arrive.
        server.getPluginManager().disablePlugin(plugin);
        server.tick(1000);
        assertNull(beat(300), "stopped on disable");
    }

    @Test
    @Order(1)
    void sendsNothingWithoutDiscordIdOrWhileDisabled() throws Exception {
        FileConfiguration api = plugin.getApiConfig().get();
        api.set("api.owner.discord-id", "");
        plugin.reload();
        // Each case runs 500 ticks (25 s), well past the 5 s first beat, so a missing beat shows
        // the reporter never started.
        server.tick(500);
        assertNull(beat(300), "no Discord id");

        api.set("api.owner.discord-id", "123456789");
        api.set("api.central-dashboard.enabled", false);
        plugin.reload();
        server.tick(500);
        assertNull(beat(300), "central dashboard disabled");

        api.set("api.central-dashboard.enabled", true);
        api.set("api.enabled", false);
        plugin.reload();
        server.tick(500);
        assertNull(beat(300), "web API disabled");
    }

    @Test
    @Order(2)
    void intervalHasA15SecondFloor() throws Exception {
        // A one-second setting is raised to 15 s, which is 300 ticks. The first beat still comes
        // at tick 100; then 299 ticks give nothing and the 300th gives the next beat.
        plugin.getApiConfig().get().set("api.central-dashboard.heartbeat-seconds", 1);
        plugin.reload();
        server.tick(100);
        assertNotNull(beat(3000));
        server.tick(299);
        assertNull(beat(300), "not before 15 s");
        server.tick(1);
        assertNotNull(beat(3000));
    }
}
