/*
 * Keeps aggregate teleport counters in memory and turns them into a dashboard payload. The
 * constructor loads earlier totals from analytics.yml in the data folder; the record methods bump
 * lock-free counters from any thread; snapshot derives averages, rates, a 14-day series and trends
 * from them; save writes everything back and trims old daily buckets first. Daily buckets are
 * keyed by ISO date strings in the system time zone.
 */
package eu.raldelin.justRTP.api;

import eu.raldelin.justRTP.JustRTP;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lightweight, thread-safe teleport analytics for the web dashboard.
 *
 * <p>Counters are persisted to {@code plugins/JustRTP/analytics.yml} so history
 * survives a restart. There is no per-player data here — only aggregate counters.
 */
public class AnalyticsManager {

    /** Days of history kept when pruning daily buckets. */
    private static final int DAY_HISTORY = 30;

    private final JustRTP plugin;
    private final File file;

    private final LongAdder totalTeleports = new LongAdder();
    private final LongAdder totalFailures = new LongAdder();
    private final LongAdder totalSearchAttempts = new LongAdder();
    private final LongAdder totalMatches = new LongAdder();
    /**
     * Defaults to construction time; load replaces it with the persisted start time when one
     * greater than zero is stored.
     */
    private final AtomicLong startedAt = new AtomicLong(System.currentTimeMillis());

    private final Map<String, LongAdder> perWorld = new ConcurrentHashMap<>();
    /**
     * Keys are ISO dates such as 2024-03-09, matching what LocalDate.parse in pruneDays expects.
     */
    private final Map<String, LongAdder> perDay = new ConcurrentHashMap<>();

    public AnalyticsManager(JustRTP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "analytics.yml");
        // Stored values are added onto the freshly created zero counters, so this must run before
        // any recording.
        load();
    }

    /** Records a successful teleport. */
    public void recordTeleport(String worldName, int attempts) {
        totalTeleports.increment();
        // Search attempts are only counted for successes, so averageAttempts covers successful
        // teleports only.
        if (attempts > 0) totalSearchAttempts.add(attempts);
        // A null world still counts toward the totals and the day, but not toward any per-world
        // bucket.
        if (worldName != null) perWorld.computeIfAbsent(worldName, k -> new LongAdder()).increment();
        perDay.computeIfAbsent(today(), k -> new LongAdder()).increment();
    }

    /** Records a teleport that could not find a valid spot. */
    public void recordFailure() {
        totalFailures.increment();
    }

    /** Records a match. */
    public void recordMatch() {
        totalMatches.increment();
    }

    /**
     * Builds the analytics payload: lifetime totals, per-world counts, the busiest
     * world, a contiguous daily series, and 7-day trend + peak-day figures.
     */
    public Map<String, Object> snapshot() {
        Map<String, Object> out = new LinkedHashMap<>();

        long total = totalTeleports.sum();
        long failures = totalFailures.sum();
        long attempts = totalSearchAttempts.sum();
        out.put("totalTeleports", total);
        out.put("totalFailures", failures);
        out.put("totalMatches", totalMatches.sum());
        // For example, 150 attempts over 60 teleports gives 2.5.
        out.put("averageAttempts", total > 0 ? round2((double) attempts / total) : 0.0);
        // For example, 90 teleports and 10 failures give 90.0; with no data at all the rate reads
        // 100.0.
        double successRate = (total + failures) > 0
                ? round2(100.0 * total / (total + failures))
                : 100.0;
        out.put("successRate", successRate);
        out.put("trackingSince", startedAt.get());

        // Per-world + busiest world (sorted desc).
        Map<String, Long> worlds = new LinkedHashMap<>();
        // The LinkedHashMap keeps the descending order, so its first entry is the busiest world;
        // the sort is stable, so ties keep the concurrent map's unspecified iteration order.
        perWorld.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .forEach(e -> worlds.put(e.getKey(), e.getValue().sum()));
        out.put("perWorld", worlds);
        if (!worlds.isEmpty()) {
            Map.Entry<String, Long> top = worlds.entrySet().iterator().next();
            out.put("busiestWorld", Map.of("name", top.getKey(), "count", top.getValue()));
        } else {
            // A plain put is used here because Map.of rejects null values.
            out.put("busiestWorld", null);
        }

        // Contiguous last-14-days series so gaps render as zero-height bars.
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        List<Map<String, Object>> daily = new ArrayList<>();
        long last7 = 0;
        long prev7 = 0;
        // Starting below zero makes the first day the peak even when every count is zero; the
        // strict comparison keeps the earliest date on ties.
        long peakCount = -1;
        String peakDate = today.toString();
        // The 14 points run from 13 days ago up to and including today.
        LocalDate cursor = today.minusDays(13);
        for (int i = 0; i < 14; i++) {
            String key = cursor.toString();
            LongAdder a = perDay.get(key);
            long c = a == null ? 0 : a.sum();
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("date", key);
            point.put("count", c);
            daily.add(point);

            // Indexes 0 to 6 are the older week and 7 to 13 the recent one, which ends with today.
            if (i >= 7) last7 += c; else prev7 += c;
            if (c > peakCount) { peakCount = c; peakDate = key; }
            cursor = cursor.plusDays(1);
        }
        out.put("daily", daily);
        LongAdder todayAdder = perDay.get(today.toString());
        out.put("today", todayAdder == null ? 0 : todayAdder.sum());
        out.put("last7", last7);
        out.put("prev7", prev7);
        // For example, prev7 of 20 and last7 of 30 give 50.0; with no previous week any recent
        // activity reads as 100.0.
        out.put("trendPercent", prev7 > 0
                ? round2(100.0 * (last7 - prev7) / prev7)
                : (last7 > 0 ? 100.0 : 0.0));
        out.put("peakDay", Map.of("date", peakDate, "count", Math.max(0, peakCount)));
        return out;
    }

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    private void load() {
        if (!file.isFile()) return;
        try {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            totalTeleports.add(cfg.getLong("totals.teleports", 0));
            totalFailures.add(cfg.getLong("totals.failures", 0));
            totalSearchAttempts.add(cfg.getLong("totals.search_attempts", 0));
            totalMatches.add(cfg.getLong("totals.matches", 0));
            long since = cfg.getLong("totals.started_at", 0);
            if (since > 0) startedAt.set(since);

            ConfigurationSection worlds = cfg.getConfigurationSection("per_world");
            if (worlds != null) {
                for (String w : worlds.getKeys(false)) {
                    perWorld.computeIfAbsent(w, k -> new LongAdder()).add(worlds.getLong(w));
                }
            }
            ConfigurationSection days = cfg.getConfigurationSection("per_day");
            if (days != null) {
                for (String d : days.getKeys(false)) {
                    perDay.computeIfAbsent(d, k -> new LongAdder()).add(days.getLong(d));
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[API] Could not read analytics.yml: " + e.getMessage());
        }
    }

    /** Writes all counters to disk. */
    public synchronized void save() {
        try {
            YamlConfiguration cfg = new YamlConfiguration();
            cfg.set("totals.teleports", totalTeleports.sum());
            cfg.set("totals.failures", totalFailures.sum());
            cfg.set("totals.search_attempts", totalSearchAttempts.sum());
            cfg.set("totals.matches", totalMatches.sum());
            cfg.set("totals.started_at", startedAt.get());
            for (Map.Entry<String, LongAdder> e : perWorld.entrySet()) {
                cfg.set("per_world." + e.getKey(), e.getValue().sum());
            }
            // Pruning also removes the buckets from memory, not just from the written file.
            pruneDays();
            for (Map.Entry<String, LongAdder> e : perDay.entrySet()) {
                cfg.set("per_day." + e.getKey(), e.getValue().sum());
            }
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("[API] Could not save analytics.yml: " + e.getMessage());
        }
    }

    private void pruneDays() {
        // Pruning only begins once more than 30 buckets exist.
        if (perDay.size() <= DAY_HISTORY) return;
        LocalDate cutoff = LocalDate.now(ZoneId.systemDefault()).minusDays(DAY_HISTORY);
        perDay.keySet().removeIf(key -> {
            try {
                return LocalDate.parse(key).isBefore(cutoff);
            } catch (Exception e) {
                // Keys that are not valid ISO dates are dropped as well.
                return true;
            }
        });
    }

    private static String today() {
        return LocalDate.now(ZoneId.systemDefault()).toString();
    }

    private static double round2(double v) {
        // For example, 66.666 becomes 6666.6, rounds to 6667, and gives 66.67.
        return Math.round(v * 100.0) / 100.0;
    }
}
