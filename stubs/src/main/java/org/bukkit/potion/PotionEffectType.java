// Stand-in for Bukkit's PotionEffectType (called members only).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    /**
     * Only these eleven types exist in this stub, so values() and getByName know no others, unlike
     * Bukkit, which covers every effect in the game.
     */
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType REGENERATION = of("regeneration");
    public static final PotionEffectType RESISTANCE = of("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance");
    public static final PotionEffectType INVISIBILITY = of("invisibility");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType NIGHT_VISION = of("night_vision");
    public static final PotionEffectType LEVITATION = of("levitation");
    public static final PotionEffectType SLOW_FALLING = of("slow_falling");

    private static PotionEffectType of(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        PotionEffectType t = new PotionEffectType() {
            @Override public NamespacedKey getKey() { return k; }
        };
        BY_NAME.put(key, t);
        return t;
    }

    public String getName() { return getKey().getKey().toUpperCase(Locale.ROOT); }

    public static PotionEffectType getByName(String name) { return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT)); }

    public static PotionEffectType[] values() { return BY_NAME.values().toArray(new PotionEffectType[0]); }

    @Override public String toString() { return getName(); }
}
