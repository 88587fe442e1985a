package eu.raldelin.justRTP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The server list in MariaDB on 127.0.0.1:3306 (root, no password, database test). */
class DatabaseManagerTest extends PluginTest {

    private static int apiPort;

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** Writes the MySQL settings and the web panel's, then restarts the server as a user would. */
    private static void restartWithMySql(boolean enabled, int port) throws IOException {
        config("mysql.enabled", enabled, "mysql.host", "127.0.0.1", "mysql.port", port, "mysql.database", "test",
                "mysql.active_seconds", 90, "mysql.username", "root", "mysql.password", "", "proxy.this_server_name", "list-here");
        apiPort = freePort();
        plugin.getApiConfig().get().set("api.enabled", true);
        plugin.getApiConfig().get().set("api.bind-address", "127.0.0.1");
        plugin.getApiConfig().get().set("api.port", apiPort);
        plugin.getApiConfig().get().set("api.secret-key", "list-key");
        plugin.getApiConfig().save();
        File root = server.rootDir();
        server.shutdown();
        server = StandInServer.start(root);
        plugin = (JustRTP) server.loadPlugin(PluginTest.class.getResourceAsStream("/plugin.yml"),
                PluginTest.class.getClassLoader());
    }

    private static void sql(String statement, Object... params) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /** A heartbeat row for {@code name}, {@code age} seconds old. */
    private static void seen(String name, int age) throws SQLException {
        sql("REPLACE INTO justrtp_servers (server_name, last_seen) VALUES (?, ?)", name,
                System.currentTimeMillis() - age * 1000L);
    }

    private static String servers() throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/api/v1/servers"))
                .header("Authorization", "Bearer list-key").build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
    }

    @AfterEach
    void dropRows() throws SQLException {
        if (plugin.getDatabaseManager().isConnected()) {
            sql("DELETE FROM justrtp_servers WHERE server_name IN (?, ?, ?)", "list-here", "list-peer", "list-gone");
        }
    }

    @Test
    void listsThisServerAndPeersSeenLately() throws Exception {
        restartWithMySql(true, 3306);
        tickUntil(() -> plugin.getDatabaseManager().isConnected(), 400);
        seen("list-peer", 10);
        seen("list-gone", 3600);

        String json = servers();
        assertTrue(json.contains("{\"name\":\"list-here\",\"current\":true}"), json);
        assertTrue(json.contains("{\"name\":\"list-peer\",\"current\":false}"), json);
        assertFalse(json.contains("list-gone"), json);
        assertTrue(json.contains("\"mysqlConnected\":true"), json);
    }

    @Test
    void activeWindowFollowsActiveSeconds() throws Exception {
        restartWithMySql(true, 3306);
        tickUntil(() -> plugin.getDatabaseManager().isConnected(), 400);
        seen("list-peer", 60);
        seen("list-gone", 100);
        List<String> active = plugin.getDatabaseManager().getActiveServers().get(5, TimeUnit.SECONDS);
        assertTrue(active.contains("list-peer") && !active.contains("list-gone"),
                "default window of 90 s: " + active);

        config("mysql.active_seconds", 30);
        active = plugin.getDatabaseManager().getActiveServers().get(5, TimeUnit.SECONDS);
        assertFalse(active.contains("list-peer"), "30 s window: " + active);
    }

    @Test
    void listsThisServerAloneWhenMySqlIsOffOrUnreachable() throws Exception {
        String alone = "{\"servers\":[{\"name\":\"list-here\",\"current\":true}],\"proxyEnabled\":false,"
                + "\"mysqlConnected\":false}";
        restartWithMySql(false, 3306);
        server.tick(20);
        assertFalse(plugin.getDatabaseManager().isConnected());
        assertEquals(alone, servers());

        restartWithMySql(true, freePort());
        assertTrue(plugin.isEnabled(), "the plugin starts while the database cannot be reached");
        for (int i = 0; i < 20; i++) {
            server.tick(1);
            Thread.sleep(50);
        }
        assertFalse(plugin.getDatabaseManager().isConnected());
        assertTrue(plugin.getDatabaseManager().getActiveServers().get(5, TimeUnit.SECONDS).isEmpty());
        assertEquals(alone, servers());
    }
}
