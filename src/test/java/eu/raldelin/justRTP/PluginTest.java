package eu.raldelin.justRTP;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin on the stand-in server, as the host enables it from its plugin.yml. Each test
 * class runs in a JVM of its own (see the Surefire settings), so one server serves one class.
 */
public abstract class PluginTest {

    protected static StandInServer server;
    protected static JustRTP plugin;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        server = StandInServer.start(dir.toFile());
        plugin = (JustRTP) server.loadPlugin(PluginTest.class.getResourceAsStream("/plugin.yml"),
                PluginTest.class.getClassLoader());
    }

    @AfterAll
    static void halt() {
        server.shutdown();
    }

    /** Sets config.yml values (path, value, path, value...), saves and reloads as the web panel does. */
    protected static void config(Object... pathsAndValues) {
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            plugin.getConfig().set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        plugin.saveConfig();
        plugin.reload();
    }

    /** Ticks the server until {@code done} holds; fails after {@code maxTicks}. Async work gets a moment each tick. */
    protected static void tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (done.getAsBoolean()) return;
            server.tick(1);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!done.getAsBoolean()) throw new AssertionError("condition not met after " + maxTicks + " ticks");
    }
}
