package eu.raldelin.justRTP.utils;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;

/**
 * Resolves user-configured particle names against the live server registry.
 *
 * <p>Many particle ids have been renamed over time (e.g.
 * {@code ENCHANTMENT_TABLE} -> {@code ENCHANT}, {@code SPELL_MOB} ->
 * {@code ENTITY_EFFECT}), so a bare {@code Particle.valueOf(name)} throws for
 * names using an older id. {@link #resolve(String)} maps both modern and
 * legacy spellings through {@link Registry#PARTICLE_TYPE} by namespaced key.
 */
public final class ParticleUtil {

    private ParticleUtil() {
    }

    /**
     * Returns the live {@link Particle} for {@code name}, or {@code null} if
     * neither the modern nor legacy spelling resolves on this server.
     *
     * @param name particle id (legacy or modern)
     * @return resolved particle, or {@code null}
     */
    public static Particle resolve(String name) {
        if (name == null || name.isBlank()) return null;
        // Only the "minecraft:" prefix is stripped; other namespaces stay in the name and fail the
        // key lookup.
        String norm = name.trim().toLowerCase().replace("minecraft:", "");

        // Legacy names and common aliases mapped to their current keys.
        switch (norm) {
            case "enchantment_table":
            case "enchanting_table":   norm = "enchant"; break;
            case "spell_mob":          norm = "entity_effect"; break;
            case "spell_mob_ambient":  norm = "ambient_entity_effect"; break;
            case "spell":              norm = "effect"; break;
            case "spell_instant":      norm = "instant_effect"; break;
            case "water_drop":         norm = "rain"; break;
            case "villager_happy":     norm = "happy_villager"; break;
            case "villager_angry":     norm = "angry_villager"; break;
            default: break;
        }

        // Primary path: resolve by namespaced key through the live registry.
        try {
            Particle byKey = Registry.PARTICLE_TYPE.get(NamespacedKey.minecraft(norm));
            if (byKey != null) return byKey;
        } catch (Throwable ignored) {
            // Malformed key or registry unavailable; fall through to valueOf.
        }

        // Last resort: straight valueOf for exact constant names.
        try {
            // The original trimmed name is used here, not the alias-mapped one, so exact enum
            // constant names still resolve.
            return Particle.valueOf(name.trim().toUpperCase());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Convenience overload that falls back to {@code fallback} instead of
     * returning {@code null} so callers can keep their animation running.
     *
     * @param name particle id (legacy or modern)
     * @param fallback particle to return when no mapping resolves
     * @return resolved particle, or {@code fallback}
     */
    public static Particle resolve(String name, Particle fallback) {
        Particle resolved = resolve(name);
        return resolved != null ? resolved : fallback;
    }
}
