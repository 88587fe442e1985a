package eu.raldelin.justRTP.api;

import org.bukkit.Chunk;
import org.bukkit.Location;

/**
 * Safety hook that lets other plugins judge teleport destinations.
 */
public interface RtpSafetyProvider {

    /**
     * Returns whether {@code location}, inside {@code chunk}, is safe to teleport a player to.
     */
    boolean isSafe(Location location, Chunk chunk);
}
