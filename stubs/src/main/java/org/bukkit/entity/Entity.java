// Stand-in for Bukkit's Entity API (called members only); the stand-in server implements it in standin.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
    boolean isValid();
    boolean isDead();
    void remove();
    EntityScheduler getScheduler();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    float getFallDistance();
    void setFallDistance(float distance);
    boolean isOnGround();
    boolean isPersistent();
    void setPersistent(boolean persistent);
}
