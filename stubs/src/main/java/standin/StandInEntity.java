// Stand-in server's entities implementing Bukkit's Entity, with the display entities (recorded, not drawn).
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;

public abstract class StandInEntity implements Entity {
    protected final StandInServer server;
    private final UUID uuid;
    private final EntityScheduler scheduler;
    protected volatile Location location;
    private volatile boolean removed;
    private volatile Vector velocity = new Vector();
    private volatile float fallDistance;
    private volatile boolean persistent = true;

    protected StandInEntity(StandInServer server, UUID uuid, Location location) {
        this.server = server; this.uuid = uuid; this.location = location.clone();
        this.scheduler = server.scheduler().entityScheduler(this);
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean teleport(Location l) {
        if (!isValid() || l == null) return false;
        Location to = l.clone();
        if (to.getWorld() == null) to.setWorld(getWorld());
        location = to;
        fallDistance = 0;
        return true;
    }
    @Override public CompletableFuture<Boolean> teleportAsync(Location l) { return CompletableFuture.completedFuture(teleport(l)); }
    @Override public boolean isValid() { return !removed; }
    @Override public boolean isDead() { return removed; }
    @Override public void remove() { removed = true; }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float d) { fallDistance = d; }
    @Override public boolean isOnGround() {
        Location l = location;
        return l.getWorld().getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.01), l.getBlockZ()).isSolid();
    }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean p) { persistent = p; }
    @Override public Server getServer() { return server; }
    @Override public void sendMessage(String message) {}
    /**
     * Gives the class name without "Impl", e.g. "BlockDisplay" for a block display, whereas Bukkit
     * gives the entity's custom name or else its type's display name, such as "Block Display".
     */
    @Override public String getName() { return getClass().getSimpleName().replace("Impl", ""); }
    @Override public boolean hasPermission(String permission) { return false; }
    @Override public boolean isOp() { return false; }

    /** Display entity state. */
    public abstract static class DisplayImpl extends StandInEntity implements Display {
        private volatile Transformation transformation;
        private volatile Billboard billboard = Billboard.FIXED;
        private volatile float viewRange = 1f;
        private volatile int interpolationDelay, interpolationDuration, teleportDuration;
        private volatile Brightness brightness;

        DisplayImpl(StandInServer server, Location at) { super(server, UUID.randomUUID(), at); }

        /**
         * Null until setTransformation is called, whereas Bukkit's Display always gives a
         * transformation, the identity one by default.
         */
        @Override public Transformation getTransformation() { return transformation; }
        @Override public void setTransformation(Transformation t) { transformation = t; }
        @Override public Billboard getBillboard() { return billboard; }
        @Override public void setBillboard(Billboard b) { billboard = b; }
        @Override public float getViewRange() { return viewRange; }
        @Override public void setViewRange(float r) { viewRange = r; }
        @Override public int getInterpolationDelay() { return interpolationDelay; }
        @Override public void setInterpolationDelay(int t) { interpolationDelay = t; }
        @Override public int getInterpolationDuration() { return interpolationDuration; }
        @Override public void setInterpolationDuration(int t) { interpolationDuration = t; }
        @Override public int getTeleportDuration() { return teleportDuration; }
        @Override public void setTeleportDuration(int t) { teleportDuration = t; }
        @Override public Brightness getBrightness() { return brightness; }
        @Override public void setBrightness(Brightness b) { brightness = b; }
        @Override public boolean isOnGround() { return false; }

        /** Short description for the console's status line. */
        public String describe() {
            Location l = getLocation();
            return String.format(java.util.Locale.ROOT, "%s %s at %.1f %.1f %.1f", getName(), content(), l.getX(), l.getY(), l.getZ());
        }

        abstract String content();
    }

    /** Block display. */
    public static final class BlockDisplayImpl extends DisplayImpl implements BlockDisplay {
        private volatile BlockData block;
        BlockDisplayImpl(StandInServer server, Location at) { super(server, at); }
        /**
         * Null until setBlock is called, whereas Bukkit gives air block data for a block display
         * whose block was never set.
         */
        @Override public BlockData getBlock() { return block; }
        @Override public void setBlock(BlockData b) { block = b; }
        @Override String content() { return block == null ? "AIR" : block.getMaterial().name(); }
    }

    /** Item display. */
    public static final class ItemDisplayImpl extends DisplayImpl implements ItemDisplay {
        private volatile ItemStack item;
        ItemDisplayImpl(StandInServer server, Location at) { super(server, at); }
        /**
         * Null until a stack is set, whereas Bukkit gives an air stack for an empty item display.
         */
        @Override public ItemStack getItemStack() { return item == null ? null : item.clone(); }
        @Override public void setItemStack(ItemStack i) { item = i == null ? null : i.clone(); }
        @Override String content() { return item == null ? "AIR" : item.getType().name(); }
    }
}
