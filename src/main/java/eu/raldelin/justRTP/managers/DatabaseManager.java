package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.task.CancellableTask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The shared server list in MySQL/MariaDB: while {@code mysql.enabled}, this server writes a
 * heartbeat row under its {@code proxy.this_server_name}; servers whose row is recent are active.
 */
public class DatabaseManager {

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS justrtp_servers ("
            + "server_name VARCHAR(64) NOT NULL PRIMARY KEY, last_seen BIGINT NOT NULL)";
    private static final String HEARTBEAT = "INSERT INTO justrtp_servers (server_name, last_seen) VALUES (?, ?) "
            + "ON DUPLICATE KEY UPDATE last_seen = VALUES(last_seen)";
    private static final String ACTIVE = "SELECT server_name FROM justrtp_servers WHERE last_seen >= ? ORDER BY server_name";

    private final JustRTP plugin;
    private volatile Connection connection;
    private CancellableTask heartbeatTask;

    public DatabaseManager(JustRTP plugin) {
        this.plugin = plugin;
    }

    /** Connects off the main thread when {@code mysql.enabled}, then beats on a timer. */
    public void connect() {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("mysql.enabled", false)) return;
        String url = "jdbc:mysql://" + cfg.getString("mysql.host", "127.0.0.1") + ":" + cfg.getInt("mysql.port", 3306)
                + "/" + cfg.getString("mysql.database", "justrtp") + "?connectTimeout=5000";
        String user = cfg.getString("mysql.username", "root");
        String password = cfg.getString("mysql.password", "");
        long period = Math.max(5, cfg.getLong("mysql.heartbeat_seconds", 30)) * 20L;
        plugin.getFoliaScheduler().runAsync(() -> {
            try {
                Connection c = DriverManager.getConnection(url, user, password);
                try (Statement st = c.createStatement()) {
                    st.execute(CREATE_TABLE);
                }
                connection = c;
                plugin.getLogger().info("Connected to MySQL for the server list.");
                heartbeat();
                heartbeatTask = plugin.getFoliaScheduler().runTimer(() -> plugin.getFoliaScheduler().runAsync(this::heartbeat),
                        period, period);
            } catch (SQLException e) {
                plugin.getLogger().warning("Could not connect to MySQL: " + e.getMessage());
            }
        });
    }

    public boolean isConnected() {
        Connection c = connection;
        try {
            return c != null && !c.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    private synchronized void heartbeat() {
        if (!isConnected()) return;
        try (PreparedStatement ps = connection.prepareStatement(HEARTBEAT)) {
            ps.setString(1, plugin.getConfigManager().getProxyThisServerName());
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL heartbeat failed: " + e.getMessage());
        }
    }

    /** Names of the servers whose heartbeat is within {@code mysql.active_seconds} (default 90). */
    public CompletableFuture<List<String>> getActiveServers() {
        long window = Math.max(1, plugin.getConfig().getLong("mysql.active_seconds", 90)) * 1000L;
        return CompletableFuture.supplyAsync(() -> {
            List<String> names = new ArrayList<>();
            synchronized (this) {
                if (!isConnected()) return names;
                try (PreparedStatement ps = connection.prepareStatement(ACTIVE)) {
                    ps.setLong(1, System.currentTimeMillis() - window);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) names.add(rs.getString(1));
                    }
                } catch (SQLException e) {
                    plugin.getLogger().warning("MySQL server list failed: " + e.getMessage());
                }
            }
            return names;
        });
    }

    public synchronized void close() {
        if (heartbeatTask != null) heartbeatTask.cancel();
        heartbeatTask = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // Closing is best effort on shutdown.
            }
            connection = null;
        }
    }
}
