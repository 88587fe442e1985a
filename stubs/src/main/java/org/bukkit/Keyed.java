// Stand-in for Bukkit's Keyed API (called members only).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
