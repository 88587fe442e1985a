// Stand-in for Bukkit's Particle enum (called members only; keys are minecraft:<lower-case name>).
package org.bukkit;

import java.util.Locale;

public enum Particle implements Keyed {
    CLOUD, DUST, FLAME, SOUL_FIRE_FLAME, PORTAL, REVERSE_PORTAL, ENCHANT, HAPPY_VILLAGER, ANGRY_VILLAGER, END_ROD,
    ENTITY_EFFECT, EFFECT, INSTANT_EFFECT, WITCH, RAIN, SMOKE, LARGE_SMOKE, CRIT, ENCHANTED_HIT, HEART, NOTE,
    DRAGON_BREATH, TOTEM_OF_UNDYING, FIREWORK, SNOWFLAKE, EXPLOSION, BUBBLE, DRIPPING_WATER, SPLASH, GLOW,
    ELECTRIC_SPARK, WAX_ON, WAX_OFF, SCRAPE, CHERRY_LEAVES, SCULK_SOUL, SOUL, ASH, WHITE_ASH, COMPOSTER, NAUTILUS;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }

    /**
     * Only DUST reports a data class here; Bukkit gives other particles one too, such as Color for
     * ENTITY_EFFECT.
     */
    public Class<?> getDataType() { return this == DUST ? DustOptions.class : Void.class; }

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
