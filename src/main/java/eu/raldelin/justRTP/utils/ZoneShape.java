package eu.raldelin.justRTP.utils;

/**
 * Shape of a zone region. Unknown or missing values fall back to {@link #CUBOID}.
 */
public enum ZoneShape {
    CUBOID,
    CYLINDER,
    BLOCKS;

    public static ZoneShape fromString(String value) {
        // Matching ignores case and surrounding spaces, e.g. " cylinder " gives CYLINDER.
        if (value == null) return CUBOID;
        try {
            return ZoneShape.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return CUBOID;
        }
    }
}
