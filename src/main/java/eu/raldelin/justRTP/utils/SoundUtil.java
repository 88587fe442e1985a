package eu.raldelin.justRTP.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.entity.Player;

/**
 * Plays sounds by name, accepting both the legacy enum spelling ({@code BLOCK_WET_GRASS_BREAK})
 * and the namespaced form ({@code block.wet_grass.break}). Legacy names are resolved through the
 * sound registry, so no {@code Sound} enum constant is referenced directly.
 */
public final class SoundUtil {

    /** "BLOCK_WET_GRASS_BREAK" -> "block.wet_grass.break", built once from the Registry. Empty if the registry is unavailable. */
    private static volatile Map<String, String> enumNameToKey;

    private SoundUtil() {
    }

    /**
     * Resolve a config value to a namespaced sound key (no {@code minecraft:} prefix). Values that
     * are already namespaced are only trimmed and lower-cased.
     *
     * @return the namespaced key, or {@code null} if the value is blank or a legacy enum name that
     *         is unknown on this server
     */
    public static String resolveKey(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String t = name.trim();
        if (t.contains(".") || t.contains(":")) {
            // Already namespaced — trust it.
            return t.toLowerCase(Locale.ROOT);
        }
        // A null or empty map both mean "not built"; an empty map is cached too, so a missing
        // registry is probed only once.
        Map<String, String> map = enumMap();
        String key = map.get(t.toUpperCase(Locale.ROOT));
        if (key != null) {
            return key;
        }
        // Registry unavailable — best-effort translate the legacy form.
        if (map.isEmpty()) {
            return t.toLowerCase(Locale.ROOT).replace('_', '.');
        }
        // The registry was read and lacks this name, so no guess is made.
        return null;
    }

    /** Play a sound at a player using the string-based overload. */
    public static boolean play(Player player, String name, float volume, float pitch) {
        String key = resolveKey(name);
        if (key == null) {
            return false;
        }
        try {
            // Passing a string key avoids any dependence on the Sound enum; any failure, including
            // an unknown key, reports false instead of throwing.
            player.playSound(player.getLocation(), key, volume, pitch);
            return true;
        } catch (Throwable ignored) {
            // Playing failed — silently skip.
            return false;
        }
    }

    private static Map<String, String> enumMap() {
        // Double-checked lazy init: the volatile read lets later calls skip the lock once the map
        // is published.
        Map<String, String> local = enumNameToKey;
        if (local != null) {
            return local;
        }
        synchronized (SoundUtil.class) {
            if (enumNameToKey != null) {
                return enumNameToKey;
            }
            Map<String, String> built = new HashMap<>();
            try {
                for (Object sound : Registry.SOUNDS) {
                    try {
                        // Each entry is caught on its own so one bad entry does not drop the rest
                        // of the registry.
                        String keyStr = ((Keyed) sound).getKey().getKey(); // e.g. block.wet_grass.break
                        // Reverse of the namespaced form, e.g. "block.wet_grass.break" is stored
                        // under "BLOCK_WET_GRASS_BREAK".
                        built.put(keyStr.replace('.', '_').toUpperCase(Locale.ROOT), keyStr);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
                // Registry unavailable: leave the map empty so callers fall back to a
                // best-effort conversion of the legacy enum name.
            }
            // Published only after it is fully built, so readers never see a partly filled map.
            enumNameToKey = built;
            return built;
        }
    }
}
