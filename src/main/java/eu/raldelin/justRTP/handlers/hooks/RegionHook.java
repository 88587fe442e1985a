package eu.raldelin.justRTP.handlers.hooks;

import org.bukkit.Location;

/**
 * Region Hook Interface for safety checks.
 */
public interface RegionHook {
    /**
     * Check if a location is valid (not in a denied region).
     *
     * @param location Location to check.
     * @return true if safe, false otherwise.
     */
    boolean isLocationSafe(Location location);
}
