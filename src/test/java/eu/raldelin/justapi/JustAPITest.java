/*
 * Starts a fresh server in a temporary folder, loads the library from its paper-plugin.yml with
 * standard output captured, and checks that it is enabled, is what JustAPI.get() returns and logs
 * its startup line; after shutdown, get() must give null.
 */
package eu.raldelin.justapi;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The menu library enables as a plugin of its own. */
class JustAPITest {

    @Test
    void enablesAsItsOwnPlugin(@TempDir Path dir) {
        StandInServer server = StandInServer.start(dir.toFile());
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captures the enable message; the finally block restores the real stream even if loading
        // throws.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        Plugin plugin;
        try {
            plugin = server.loadPlugin(JustAPITest.class.getResourceAsStream("/paper-plugin.yml"),
                    JustAPITest.class.getClassLoader());
        } finally {
            System.setOut(out);
        }
        assertTrue(plugin.isEnabled());
        assertSame(plugin, JustAPI.get());
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains("JustAPI 1.0.0 enabled (Folia scheduling: false)."));
        server.shutdown();
        assertTrue(JustAPI.get() == null, "cleared once disabled");
    }
}
