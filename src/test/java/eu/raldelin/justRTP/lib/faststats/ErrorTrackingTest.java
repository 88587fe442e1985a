/*
 * Checks that exceptions the server reports for this plugin are logged once each as tracked
 * errors, keyed by the underlying cause when there is one. Before each test, a log handler is
 * added to the plugin's logger; it keeps only records that start with the tracking prefix. The
 * tests raise errors through the scheduler or a ServerExceptionEvent, then count and inspect the
 * records collected.
 */
package eu.raldelin.justRTP.lib.faststats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import com.destroystokyo.paper.event.server.ServerExceptionEvent;
import com.destroystokyo.paper.exception.ServerPluginException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The plugin's own errors reported by the server are tracked and logged once each. */
class ErrorTrackingTest extends PluginTest {

    /**
     * Copy-on-write, because the handler may publish from another thread while the test reads the
     * list.
     */
    private final List<LogRecord> tracked = new CopyOnWriteArrayList<>();

    @BeforeEach
    void listen() {
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                // Other log lines from the plugin are dropped, so counts reflect tracked errors
                // alone.
                if (r.getMessage().startsWith("[Metrics] Tracked error")) tracked.add(r);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    @Test
    void aFailingTaskOfThePluginIsTrackedAndLoggedOnce() {
        // The same exception is thrown twice, one tick apart, to show the second is not logged
        // again.
        for (int i = 0; i < 2; i++) {
            plugin.getFoliaScheduler().runNow(() -> {
                throw new IllegalStateException("task broke");
            });
            server.tick(1);
        }
        assertEquals(1, tracked.size(), "the same error twice is logged once");
        assertTrue(tracked.get(0).getThrown() instanceof IllegalStateException, "the cause, not the server's wrapper");
        assertEquals("[Metrics] Tracked error: java.lang.IllegalStateException: task broke", tracked.get(0).getMessage());
    }

    @Test
    void onlyThisPluginsErrorsAreTracked() {
        // With a null cause, the exception itself is what gets tracked.
        ServerPluginException bare = new ServerPluginException("no cause", null, plugin);
        server.getPluginManager().callEvent(new ServerExceptionEvent(bare));
        assertEquals(1, tracked.size());
        assertSame(bare, tracked.get(0).getThrown(), "without a cause the exception itself is tracked");

        // Attributed to the Vault plugin, so it must not add a record.
        server.getPluginManager().callEvent(new ServerExceptionEvent(new ServerPluginException("not ours",
                new IllegalStateException("other"), server.getPluginManager().getPlugin("Vault"))));
        assertEquals(1, tracked.size(), "another plugin's error is ignored");
    }
}
