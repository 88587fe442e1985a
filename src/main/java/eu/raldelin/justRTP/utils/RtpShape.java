package eu.raldelin.justRTP.utils;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The distribution a {@link RTPZone} scatters destinations across. Each shape
 * samples an X/Z offset from the zone center based on
 * {@code min_radius} and {@code max_radius}.
 */
public enum RtpShape {

    /** Uniform across the whole disc/annulus (the classic default). */
    ROUND,
    /** Square between the inner and outer half-widths. */
    SQUARE,
    /** Concentrated near the outer edge of the band. */
    RING,
    /** North/south/east/west spokes. */
    CROSS,
    /** Diagonal spokes. */
    STAR,
    /** Radius picked uniformly across the band, so points cluster toward the inner edge. */
    SPREAD;

    /** Parses {@code value} case-insensitively, defaulting to {@link #ROUND}. */
    public static RtpShape fromString(String value) {
        if (value == null) return ROUND;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ROUND;
        }
    }

    /**
     * Samples a {@code {dx, dz}} offset.
     *
     * @param minR minimum radius (half-width for {@link #SQUARE})
     * @param maxR maximum radius (half-width for {@link #SQUARE})
     * @return a two-element offset array
     */
    public double[] sample(double minR, double maxR) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // The band is zero when maxR <= minR, so every shape except SQUARE then returns points
        // exactly at radius minR.
        double band = Math.max(0.0, maxR - minR);
        switch (this) {
            case SQUARE: {
                double x = (rng.nextDouble() * 2 - 1) * maxR;
                double z = (rng.nextDouble() * 2 - 1) * maxR;
                // Push points inside the inner square out onto the band along one axis.
                if (Math.abs(x) < minR && Math.abs(z) < minR && maxR > minR) {
                    if (rng.nextBoolean()) {
                        x = (x < 0 ? -1 : 1) * (minR + rng.nextDouble() * band);
                    } else {
                        z = (z < 0 ? -1 : 1) * (minR + rng.nextDouble() * band);
                    }
                }
                return new double[]{x, z};
            }
            case RING: {
                double angle = rng.nextDouble(2 * Math.PI);
                // Radius stays within the outer 15% of the band.
                double r = minR + band * (0.85 + rng.nextDouble() * 0.15);
                return new double[]{r * Math.cos(angle), r * Math.sin(angle)};
            }
            case CROSS: {
                int dir = rng.nextInt(4);
                double angle = dir * (Math.PI / 2) + (rng.nextDouble() - 0.5) * 0.25;
                // The square root spreads points by area across the spoke, not bunched toward its
                // inner end.
                double r = minR + Math.sqrt(rng.nextDouble()) * band;
                return new double[]{r * Math.cos(angle), r * Math.sin(angle)};
            }
            case STAR: {
                int dir = rng.nextInt(4);
                // The extra quarter turn moves the four spokes onto the diagonals; each spoke is
                // jittered by ±0.125 radians.
                double angle = dir * (Math.PI / 2) + (Math.PI / 4) + (rng.nextDouble() - 0.5) * 0.25;
                double r = minR + Math.sqrt(rng.nextDouble()) * band;
                return new double[]{r * Math.cos(angle), r * Math.sin(angle)};
            }
            case SPREAD: {
                double angle = rng.nextDouble(2 * Math.PI);
                double r = minR + rng.nextDouble() * band;
                return new double[]{r * Math.cos(angle), r * Math.sin(angle)};
            }
            case ROUND:
            default: {
                double angle = rng.nextDouble(2 * Math.PI);
                // The square root makes the spread uniform by area when minR is 0; with an inner
                // radius it leans slightly toward the inner edge.
                double r = (Math.sqrt(rng.nextDouble()) * band) + minR;
                return new double[]{r * Math.cos(angle), r * Math.sin(angle)};
            }
        }
    }
}
