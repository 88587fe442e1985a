package eu.raldelin.justRTP.utils;

import java.util.Locale;

/** Text formatting for values shown in messages. */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Money as shown in messages: two decimals, e.g. 12.5 gives "12.50". */
    public static String formatCost(double cost) {
        return String.format(Locale.ROOT, "%.2f", cost);
    }
}
