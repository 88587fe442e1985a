// Stand-in for Bukkit's World API (called members only); the stand-in server implements it in standin.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    UUID getUID();
    Environment getEnvironment();
    int getMaxHeight();
    int getMinHeight();
    int getSeaLevel();
    List<Player> getPlayers();
    List<Entity> getEntities();
    Location getSpawnLocation();
    WorldBorder getWorldBorder();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Block getHighestBlockAt(int x, int z);
    int getHighestBlockYAt(int x, int z);
    boolean isChunkGenerated(int x, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
