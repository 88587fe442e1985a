// Stand-in for Bukkit's Block API (called members only); the stand-in world implements it in standin.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    World getWorld();
    Chunk getChunk();
    boolean isPassable();
    boolean isLiquid();
    boolean isEmpty();
    boolean isSolid();
    Block getRelative(int dx, int dy, int dz);
}
