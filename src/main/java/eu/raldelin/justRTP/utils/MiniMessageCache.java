package eu.raldelin.justRTP.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * MiniMessage rendering cache for scheduled zone lines.
 *
 * <p>Each render through
 * {@link MiniMessage#deserialize(String, TagResolver...)}
 * is a full parse even for small strings. This cache stores rendered
 * {@link Component} results keyed by the template and the per-call placeholder
 * values, so repeated renders of the same line are a hash lookup.
 */
public final class MiniMessageCache {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** Hard cap so a misbehaving caller cannot grow the cache indefinitely. */
    private static final int MAX_ENTRIES = 2048;

    /** Composite-key separator between template, zone id and formatted time. */
    private static final String SEP = "|~|";

    private static final Map<String, Component> CACHE = new ConcurrentHashMap<>();

    private MiniMessageCache() {
    }

    /**
     * Renders / fetches the cached MiniMessage result for a scheduled zone line.
     *
     * @param template MiniMessage template containing {@code <zone_id>} / {@code <time>} placeholders
     * @param zoneId   zone id substituted as {@code zone_id}
     * @param time     pre-formatted time string substituted as {@code time}
     * @return the (cached or freshly parsed) {@link Component}
     */
    public static Component renderZoneLine(String template, String zoneId, String time) {
        // A null template renders as an empty component and is never cached.
        if (template == null) return Component.empty();
        String safeZone = zoneId == null ? "" : zoneId;
        String safeTime = time == null ? "" : time;
        // Null zone and time become empty strings, so a null value and an empty value share one
        // cache entry.
        String key = template + SEP + safeZone + SEP + safeTime;
        Component cached = CACHE.get(key);
        if (cached != null) return cached;
        // The values are inserted unparsed, so tags inside a zone id or time appear as text rather
        // than being applied.
        Component parsed = MM.deserialize(template,
                Placeholder.unparsed("zone_id", safeZone), Placeholder.unparsed("time", safeTime));
        // Size check and put are not atomic, so concurrent callers can briefly push the map
        // slightly past the cap.
        if (CACHE.size() >= MAX_ENTRIES) {
            // Cheap eviction: drop the whole map once the ceiling is reached.
            CACHE.clear();
        }
        CACHE.put(key, parsed);
        return parsed;
    }

    /** Drops all cached entries. */
    public static void clear() {
        CACHE.clear();
    }
}
