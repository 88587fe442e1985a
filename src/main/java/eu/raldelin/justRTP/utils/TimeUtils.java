package eu.raldelin.justRTP.utils;

/**
 * Time-formatting helpers so cooldowns and similar durations are shown in a human-friendly form.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Format a duration (in seconds) into hours, minutes and seconds, omitting zero parts.
     * <ul>
     *   <li>{@code 17s}</li>
     *   <li>{@code 12m} / {@code 12m 30s}</li>
     *   <li>{@code 2h} / {@code 2h 30m} / {@code 2h 30m 5s}</li>
     * </ul>
     */
    public static String formatDuration(long seconds) {
        // Zero and negative durations both print as "0s".
        if (seconds <= 0) return "0s";
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) {
            long m = seconds / 60;
            long s = seconds % 60;
            return s > 0 ? (m + "m " + s + "s") : (m + "m");
        }
        long h = seconds / 3600;
        // For example, 9005 seconds gives 2h 30m 5s.
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        StringBuilder sb = new StringBuilder().append(h).append("h");
        if (m > 0) sb.append(" ").append(m).append("m");
        if (s > 0) sb.append(" ").append(s).append("s");
        return sb.toString();
    }
}
