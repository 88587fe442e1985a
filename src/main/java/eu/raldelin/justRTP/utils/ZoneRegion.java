package eu.raldelin.justRTP.utils;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Common contract for a world-bound, shaped region.
 */
public interface ZoneRegion {

    ZoneShape getShape();

    String getWorldName();

    /**
     * Implementations decide how world and shape are matched.
     */
    boolean contains(Location location);

    /** A representative centre of the region. */
    Location getCenter();

    /** Persist this region's fields into the given config section. */
    void serialize(ConfigurationSection section);
}
