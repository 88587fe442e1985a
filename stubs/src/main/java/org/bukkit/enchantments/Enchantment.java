// Stand-in for Bukkit's Enchantment (called members only).
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    public static final Enchantment UNBREAKING = of("unbreaking", 3);
    public static final Enchantment MENDING = of("mending", 1);
    public static final Enchantment EFFICIENCY = of("efficiency", 5);

    private static Enchantment of(String key, int max) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Enchantment() {
            @Override public NamespacedKey getKey() { return k; }
            @Override public int getMaxLevel() { return max; }
        };
    }

    public abstract int getMaxLevel();
    @Override public String toString() { return "Enchantment[" + getKey() + "]"; }
}
