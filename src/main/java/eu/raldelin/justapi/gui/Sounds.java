package eu.raldelin.justapi.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Lightweight UI sound cues. Played through the string-form
 * {@link Player#playSound(org.bukkit.Location, String, float, float)} overload,
 * so no sound enum constant is referenced directly; if a particular sound is
 * absent the play call is wrapped and silently dropped rather than throwing.
 *
 * <p>Every known cue can be overridden via {@link #configure(Map)}; an empty
 * sound id skips the cue.
 */
public final class Sounds {

    /**
     * Static utility; not instantiable.
     */
    private Sounds() {}

    /** Cue name to sound id. */
    private static final Map<String, String> CUES = new LinkedHashMap<>();

    static {
        // Namespaced defaults; ids the server can't play are skipped via the
        // try/catch in play().
        CUES.put("open", "minecraft:block.note_block.pling");
        CUES.put("click", "minecraft:ui.button.click");
        CUES.put("confirm", "minecraft:entity.player.levelup");
        CUES.put("cancel", "minecraft:block.note_block.bass");
        CUES.put("error", "minecraft:block.note_block.didgeridoo");
        CUES.put("page", "minecraft:item.book.page_turn");
    }

    /** Override defaults of known cues from configuration. */
    public static void configure(Map<String, String> overrides) {
        // A null map leaves all current cues unchanged.
        if (overrides == null) {
            return;
        }
        for (Map.Entry<String, String> e : overrides.entrySet()) {
            // Only keys already present are replaced, so configuration can never add new cue
            // names; null keys and values are ignored.
            if (e.getKey() != null && CUES.containsKey(e.getKey()) && e.getValue() != null) {
                // Values are trimmed, so a blank override becomes empty and disables the cue in
                // play().
                CUES.put(e.getKey(), e.getValue().trim());
            }
        }
    }

    /** Play a configured cue to the player; no-op if disabled/unknown/absent. */
    public static void play(Player player, String cue) {
        if (player == null || cue == null) {
            return;
        }
        final String id = CUES.get(cue);
        if (id == null || id.isEmpty()) {
            return;
        }
        try {
            // Volume 0.6 and pitch 1.0 are fixed for every cue; the sound plays at the player's
            // own location, so only nearby listeners hear it.
            player.playSound(player.getLocation(), id, 0.6f, 1.0f);
        } catch (Throwable t) {
            // Unknown/unsupported sound id — never fatal.
        }
    }
}
