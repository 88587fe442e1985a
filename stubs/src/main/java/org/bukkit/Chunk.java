// Stand-in for Bukkit's Chunk API (called members only).
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean isGenerated();
}
