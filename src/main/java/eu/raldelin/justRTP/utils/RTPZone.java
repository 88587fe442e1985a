/*
 * Holds one zone's settings, fixed after construction apart from the air-drop flag. A zone is
 * built either from a live centre location or, through load, from a zones.yml section. The centre
 * is kept as a world name plus coordinates, so a zone loads while its world is absent, and
 * getCenterLocation resolves the world on each call. save writes the same keys the section
 * constructor reads.
 */
package eu.raldelin.justRTP.utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/** One zone of zones.yml: where it is, how often it sends, where to and how far. */
public class RTPZone {

    private final String id;
    /**
     * Only the name is stored, so the zone does not hold a World reference across world unloads.
     */
    private final String worldName;
    private final double centerX;
    private final double centerY;
    private final double centerZ;
    private final int interval;
    private final int minRadius;
    private final int maxRadius;
    private final RtpShape shape;
    private final Particle particleStyle;
    private final Location hologramLocation;
    /**
     * These are world names. A loaded zone whose list is empty gets its own world.
     */
    private final List<String> targets;
    private boolean airDrop;

    public RTPZone(String id, Location center, int interval, int minRadius, int maxRadius, RtpShape shape,
                   Particle particleStyle, Location hologramLocation, List<String> targets, boolean airDrop) {
        this.id = id;
        this.worldName = center.getWorld().getName();
        this.centerX = center.getX();
        this.centerY = center.getY();
        this.centerZ = center.getZ();
        this.interval = interval;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.shape = shape;
        this.particleStyle = particleStyle;
        this.hologramLocation = hologramLocation;
        // The list is copied so later changes to the caller's list do not reach the zone.
        this.targets = new ArrayList<>(targets);
        this.airDrop = airDrop;
    }

    private RTPZone(String id, ConfigurationSection s) {
        this.id = id;
        // Missing keys fall back to world "world", interval 300 and radii 100 to 5000. A missing
        // centre coordinate reads as 0.
        this.worldName = s.getString("world", "world");
        this.centerX = s.getDouble("center.x");
        this.centerY = s.getDouble("center.y");
        this.centerZ = s.getDouble("center.z");
        this.interval = s.getInt("interval", 300);
        this.minRadius = s.getInt("min_radius", 100);
        this.maxRadius = s.getInt("max_radius", 5000);
        this.shape = RtpShape.fromString(s.getString("shape"));
        this.particleStyle = ParticleUtil.resolve(s.getString("particle_style"));
        // The hologram is kept only if its world is set and loaded now. Otherwise hologramLocation
        // is null, and save then writes no hologram keys.
        World holoWorld = s.isSet("hologram.world") ? Bukkit.getWorld(s.getString("hologram.world")) : null;
        this.hologramLocation = holoWorld == null ? null : new Location(holoWorld,
                s.getDouble("hologram.x"), s.getDouble("hologram.y"), s.getDouble("hologram.z"));
        List<String> list = s.getStringList("targets");
        // For example, world "world_nether" with no targets gives a target list of just
        // "world_nether".
        this.targets = list.isEmpty() ? new ArrayList<>(List.of(worldName)) : new ArrayList<>(list);
        this.airDrop = s.getBoolean("air_drop", false);
    }

    /** Reads the zone stored in {@code section}, keyed by its id. */
    public static RTPZone load(ConfigurationSection section) {
        // The id is the section's own key, so the section at zones.spawn gives the id "spawn".
        return new RTPZone(section.getName(), section);
    }

    /** Writes every field into {@code section}. */
    public void save(ConfigurationSection s) {
        s.set("world", worldName);
        s.set("center.x", centerX);
        s.set("center.y", centerY);
        s.set("center.z", centerZ);
        s.set("interval", interval);
        s.set("min_radius", minRadius);
        s.set("max_radius", maxRadius);
        s.set("shape", shape.name());
        // A null particle style is stored as the text "NONE" instead of leaving the key out.
        s.set("particle_style", particleStyle == null ? "NONE" : particleStyle.name());
        if (hologramLocation != null) {
            s.set("hologram.world", hologramLocation.getWorld().getName());
            s.set("hologram.x", hologramLocation.getX());
            s.set("hologram.y", hologramLocation.getY());
            s.set("hologram.z", hologramLocation.getZ());
        }
        s.set("targets", targets);
        s.set("air_drop", airDrop);
    }

    public String getId() { return id; }
    public String getWorldName() { return worldName; }
    public int getInterval() { return interval; }
    public int getMinRadius() { return minRadius; }
    public int getMaxRadius() { return maxRadius; }
    public RtpShape getShape() { return shape; }
    public Particle getParticleStyle() { return particleStyle; }
    public Location getHologramLocation() { return hologramLocation; }
    public List<String> getTargets() { return targets; }
    public boolean isAirDrop() { return airDrop; }
    public void setAirDrop(boolean airDrop) { this.airDrop = airDrop; }

    /** The zone's centre, or null while its world is not loaded. */
    public Location getCenterLocation() {
        World world = Bukkit.getWorld(worldName);
        // A new Location is built on each call, so callers may change it freely.
        return world == null ? null : new Location(world, centerX, centerY, centerZ);
    }
}
