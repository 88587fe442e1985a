// Stand-in server's only world, implementing Bukkit's World with fixed, deterministic terrain.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;

/**
 * The overworld "world". Terrain, per column (x, z):
 * <ul>
 * <li>surface y = 64 + round(6*sin(x/40.0) + 6*cos(z/50.0)); every column with x >= 20000 is ocean with its floor at 40;</li>
 * <li>a column whose surface is below sea level (62) is a lake: WATER from surface+1 up to 62 (the ocean likewise);</li>
 * <li>lava pools: in 8x8 column cells where Math.floorMod((x>>3)*31 + (z>>3)*17, 23) == 11 and the surface is >= 62,
 *     the top block is LAVA;</li>
 * <li>top block GRASS_BLOCK, SAND when within 1 of sea level (61..63) and on every floor under water; 3 DIRT below it,
 *     STONE down to -63, BEDROCK at -64, AIR above (y up to 319).</li>
 * </ul>
 * Blocks set with setType are kept in an overlay. Chunks are generated on demand (any block can be read regardless).
 * Spawn: the top of (0,0) plus one. Border: centre 0,0, size 60000000. Particles are counted, not drawn.
 */
public class StandInWorld implements World {
    public static final int SEA_LEVEL = 62, MIN_Y = -64, MAX_Y = 320;

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, Material> overlay = new ConcurrentHashMap<>();
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<Particle, AtomicLong> particles = new ConcurrentHashMap<>();
    private final Border border = new Border();

    StandInWorld(StandInServer server, String name) {
        this.server = server; this.name = name;
        // The UID is derived from the world name, so it is the same on every run. A Bukkit server
        // instead gives each world a random UID when the world is first created.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    /** Terrain surface y of a column (top solid or lava block before overlays). */
    public static int surfaceY(int x, int z) {
        if (x >= 20000) return 40;
        return 64 + (int) Math.round(6 * Math.sin(x / 40.0) + 6 * Math.cos(z / 50.0));
    }

    /** Block type of the generated terrain, ignoring the overlay. */
    public static Material terrainAt(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_Y) return Material.VOID_AIR;
        if (y == MIN_Y) return Material.BEDROCK;
        int s = surfaceY(x, z);
        if (y > s) return y <= SEA_LEVEL ? Material.WATER : Material.AIR;
        if (y == s) {
            if (s >= SEA_LEVEL && Math.floorMod((x >> 3) * 31 + (z >> 3) * 17, 23) == 11) return Material.LAVA;
            return s <= SEA_LEVEL + 1 ? Material.SAND : Material.GRASS_BLOCK;
        }
        return y >= s - 3 ? Material.DIRT : Material.STONE;
    }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }
    private static long chunkKey(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }

    public Material typeAt(int x, int y, int z) {
        Material m = overlay.get(key(x, y, z));
        return m != null ? m : terrainAt(x, y, z);
    }

    void setTypeAt(int x, int y, int z, Material m) {
        if (y < MIN_Y || y >= MAX_Y) return;
        overlay.put(key(x, y, z), m);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return Environment.NORMAL; }
    @Override public int getMaxHeight() { return MAX_Y; }
    @Override public int getMinHeight() { return MIN_Y; }
    @Override public int getSeaLevel() { return SEA_LEVEL; }

    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandInPlayer p : server.onlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(getPlayers());
        for (StandInEntity e : entities) if (e.isValid()) out.add(e);
        return out;
    }

    @Override public Location getSpawnLocation() { return new Location(this, 0.5, surfaceY(0, 0) + 1, 0.5); }
    @Override public WorldBorder getWorldBorder() { return border; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }

    /** Highest non-air block (water and lava count). */
    @Override public int getHighestBlockYAt(int x, int z) {
        int top = Math.max(surfaceY(x, z), SEA_LEVEL);
        for (Map.Entry<Long, Material> e : overlay.entrySet()) {
            long k = e.getKey();
            int ox = (int) (k >> 38), oz = (int) (k << 26 >> 38), oy = (int) (k << 52 >> 52);
            if (ox == x && oz == z && oy > top) top = oy;
        }
        for (int y = top; y > MIN_Y; y--) if (!typeAt(x, y, z).isAir()) return y;
        return MIN_Y;
    }

    @Override public boolean isChunkGenerated(int x, int z) { return generated.contains(chunkKey(x, z)); }

    @Override public Chunk getChunkAt(int x, int z) {
        generated.add(chunkKey(x, z));
        return new StandInChunk(x, z);
    }

    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        if (!generate && !isChunkGenerated(x, z)) return CompletableFuture.completedFuture(null);
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    /** Number of chunks generated so far. */
    public int generatedChunks() { return generated.size(); }

    @Override public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StandInEntity e;
        Location at = location.clone();
        at.setWorld(this);
        // Only block and item displays can be created here, and any other class throws
        // IllegalArgumentException. Bukkit's spawn accepts any spawnable entity type.
        if (type == BlockDisplay.class) e = new StandInEntity.BlockDisplayImpl(server, at);
        else if (type == ItemDisplay.class) e = new StandInEntity.ItemDisplayImpl(server, at);
        else throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
        T t = type.cast(e);
        if (function != null) function.accept(t);
        entities.add(e);
        return t;
    }

    /** Spawned entities that were not removed. */
    public List<StandInEntity> spawnedEntities() {
        entities.removeIf(e -> !e.isValid());
        return List.copyOf(entities);
    }

    @Override public void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra) { countParticle(p, count); }
    @Override public <T> void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy, double oz, double extra, T data) { countParticle(p, count); }
    @Override public <T> void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra, T data) { countParticle(p, count); }

    private void countParticle(Particle p, int count) { particles.computeIfAbsent(p, k -> new AtomicLong()).addAndGet(Math.max(1, count)); }

    /** Particles spawned so far, by type. */
    public long particleCount(Particle p) { AtomicLong n = particles.get(p); return n == null ? 0 : n.get(); }

    @Override public String toString() { return "StandInWorld{" + name + "}"; }

    private final class StandInChunk implements Chunk {
        private final int x, z;
        StandInChunk(int x, int z) { this.x = x; this.z = z; }
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandInWorld.this; }
        @Override public boolean isGenerated() { return isChunkGenerated(x, z); }
        @Override public boolean equals(Object o) { return o instanceof StandInChunk c && c.x == x && c.z == z; }
        @Override public int hashCode() { return Long.hashCode(chunkKey(x, z)); }
    }

    private final class Border implements WorldBorder {
        private volatile double cx, cz, size = 60000000;
        @Override public Location getCenter() { return new Location(StandInWorld.this, cx, 0, cz); }
        @Override public void setCenter(double x, double z) { cx = x; cz = z; }
        @Override public double getSize() { return size; }
        @Override public void setSize(double s) { size = Math.max(1, Math.min(60000000, s)); }
        @Override public boolean isInside(Location l) {
            double h = size / 2;
            return l.getX() >= cx - h && l.getX() <= cx + h && l.getZ() >= cz - h && l.getZ() <= cz + h;
        }
    }

    /** One block position of this world. */
    static final class StandInBlock implements Block {
        private final StandInWorld world;
        private final int x, y, z;
        StandInBlock(StandInWorld w, int x, int y, int z) { world = w; this.x = x; this.y = y; this.z = z; }
        @Override public Material getType() { return world.typeAt(x, y, z); }
        /**
         * The new material is only written into the overlay, with no physics, neighbour updates or
         * tile state. Bukkit's setType(Material) applies physics by default.
         */
        @Override public void setType(Material type) { world.setTypeAt(x, y, z, type); }
        /**
         * Only the material of a position is stored, so this always gives the material's default
         * block data. Bukkit returns the block's current data, including states such as
         * orientation.
         */
        @Override public BlockData getBlockData() { return getType().createBlockData(); }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
        @Override public World getWorld() { return world; }
        @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
        @Override public boolean isPassable() { return !getType().isSolid(); }
        @Override public boolean isLiquid() { Material m = getType(); return m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN; }
        @Override public boolean isEmpty() { return getType().isAir(); }
        @Override public boolean isSolid() { return getType().isSolid(); }
        @Override public Block getRelative(int dx, int dy, int dz) { return new StandInBlock(world, x + dx, y + dy, z + dz); }
        @Override public boolean equals(Object o) { return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
        @Override public int hashCode() { return Long.hashCode(key(x, y, z)); }
        @Override public String toString() { return "Block{" + getType() + " at " + x + "," + y + "," + z + "}"; }
    }
}
