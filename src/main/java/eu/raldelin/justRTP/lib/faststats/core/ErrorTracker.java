package eu.raldelin.justRTP.lib.faststats.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the plugin's errors by type and message. Bounded: once {@link #MAX_DISTINCT} distinct
 * errors are known, new kinds are no longer added. Each new kind is logged once.
 */
public final class ErrorTracker {

    private static final int MAX_DISTINCT = 64;

    private final Logger logger;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    public ErrorTracker(Logger logger) {
        this.logger = logger;
    }

    public void trackError(Throwable error) {
        String key = error.getClass().getName() + ": " + error.getMessage();
        AtomicInteger count = counts.get(key);
        if (count == null) {
            if (counts.size() >= MAX_DISTINCT) return;
            count = counts.computeIfAbsent(key, k -> new AtomicInteger());
            if (count.getAndIncrement() == 0) {
                logger.log(Level.WARNING, "[Metrics] Tracked error: " + key, error);
            }
            return;
        }
        count.incrementAndGet();
    }
}
