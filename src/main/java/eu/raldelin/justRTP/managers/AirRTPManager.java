/*
 * Decides whether a teleport should drop the player from the sky, lifts the target location, and
 * then runs a timed glide with an optional display-entity canopy, particle strings and a trail.
 * reload() copies settings into volatile fields. consumeIfApplicable() checks the forced and
 * pending markers, and toSkyLocation() picks the drop height. beginGlide() schedules
 * startSession(), which stores a GlideSession and starts a repeating tickGlide(). Each tick ends
 * the glide on landing or timeout; otherwise it refreshes slow falling, steering, canopy motion
 * and particles. endGlideInternal() tears a session down once, and the query methods let event
 * handlers block fall damage, elytra, flight and commands while a session exists.
 */
package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.ParticleUtil;
import eu.raldelin.justRTP.utils.SoundUtil;
import eu.raldelin.justRTP.utils.task.CancellableTask;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class AirRTPManager {

    private final JustRTP plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    /**
     * A pending mark older than 120,000 ms (two minutes) is discarded when consumed and does not
     * trigger a drop.
     */
    private static final long PENDING_TTL_MS = 120_000L;
    /**
     * Player id mapped to the wall-clock millis of markPendingAir(); consumeIfApplicable() removes
     * the entry.
     */
    private final Map<UUID, Long> pendingAir = new ConcurrentHashMap<>();
    /**
     * Forced ids skip the enabled, world, mode and permission checks; the id is removed on the
     * first consume.
     */
    private final Set<UUID> forcedAir = ConcurrentHashMap.newKeySet();

    private final Map<UUID, GlideSession> sessions = new ConcurrentHashMap<>();

    /**
     * Settings written by reload() and read from scheduled tasks; volatile so each reader sees the
     * latest assignment.
     */
    private volatile boolean enabled;
    private volatile String mode;
    private volatile Set<String> worlds;
    private volatile int dropHeight;
    private volatile int maxY;
    private volatile int maxSeconds;
    private volatile boolean slowFalling;
    private volatile boolean noFallDamage;
    private volatile double steerStrength;
    private volatile boolean blockElytra;
    private volatile boolean blockFlight;
    /**
     * Replaced whole by reload() rather than mutated, so readers never see a half-built set.
     */
    private volatile Set<String> blockedCommands = Collections.emptySet();
    private volatile boolean parachuteEnabled;
    private volatile String parachuteType;
    private volatile String parachuteMaterial;
    private volatile double parachuteScale;
    private volatile double parachuteYOffset;
    private volatile boolean animate;
    private volatile boolean trailEnabled;
    private volatile Particle trailParticle;
    private volatile int trailCount;
    private volatile boolean stringsEnabled;
    private volatile int loopPeriodTicks;

    public AirRTPManager(JustRTP plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * A missing air_rtp section yields defaults throughout; values are clamped: drop height at
     * least 20, glide seconds at least 3, steer at least 0, scale at least 0.5, trail count at
     * least 1, update period at least 1 tick.
     */
    public void reload() {
        ConfigurationSection cs = plugin.getConfig().getConfigurationSection("air_rtp");
        enabled = cs != null && cs.getBoolean("enabled", false);
        mode = cs != null ? cs.getString("mode", "command").toLowerCase(Locale.ROOT) : "command";
        worlds = cs != null ? new HashSet<>(cs.getStringList("enabled_worlds")) : new HashSet<>();
        dropHeight = cs != null ? Math.max(20, cs.getInt("drop_height", 120)) : 120;
        maxY = cs != null ? cs.getInt("max_y", 310) : 310;
        maxSeconds = cs != null ? Math.max(3, cs.getInt("glide.max_seconds", 30)) : 30;
        slowFalling = cs == null || cs.getBoolean("glide.slow_falling", true);
        noFallDamage = cs == null || cs.getBoolean("glide.no_fall_damage", true);
        steerStrength = cs != null ? Math.max(0.0, cs.getDouble("glide.steer_strength", 0.08)) : 0.08;
        blockElytra = cs == null || cs.getBoolean("glide.block_elytra", true);
        blockFlight = cs == null || cs.getBoolean("glide.block_flight", true);
        // Entries are trimmed, lowercased and lose one leading slash, so " /Spawn " is stored as
        // "spawn"; blank entries are skipped.
        Set<String> cmds = ConcurrentHashMap.newKeySet();
        if (cs != null) {
            for (String c : cs.getStringList("glide.blocked_commands")) {
                if (c != null && !c.isBlank()) cmds.add(c.trim().toLowerCase(Locale.ROOT).replaceFirst("^/", ""));
            }
        }
        blockedCommands = cmds;

        ConfigurationSection pc = cs != null ? cs.getConfigurationSection("parachute") : null;
        parachuteEnabled = pc == null || pc.getBoolean("enabled", true);
        parachuteType = pc != null ? pc.getString("type", "BLOCK").toUpperCase(Locale.ROOT) : "BLOCK";
        parachuteMaterial = pc != null ? pc.getString("material", "WHITE_WOOL") : "WHITE_WOOL";
        parachuteScale = pc != null ? Math.max(0.5, pc.getDouble("scale", 3.0)) : 3.0;
        parachuteYOffset = pc != null ? pc.getDouble("y_offset", 2.6) : 2.6;
        animate = pc == null || pc.getBoolean("animate", true);
        // Unlike the other parachute flags, the trail is on only when a trail subsection exists.
        trailEnabled = pc != null && pc.getConfigurationSection("trail") != null && pc.getConfigurationSection("trail").getBoolean("enabled", true);
        String trailName = pc != null && pc.getConfigurationSection("trail") != null ? pc.getConfigurationSection("trail").getString("particle", "CLOUD") : "CLOUD";
        trailParticle = ParticleUtil.resolve(trailName, Particle.CLOUD);
        trailCount = pc != null && pc.getConfigurationSection("trail") != null ? Math.max(1, pc.getConfigurationSection("trail").getInt("count", 2)) : 2;
        stringsEnabled = pc == null || pc.getBoolean("strings", true);
        // Timer period in server ticks; the default 2 ticks is 100 ms at 20 ticks per second.
        loopPeriodTicks = Math.max(1, cs != null ? cs.getInt("glide.update_ticks", 2) : 2);
    }

    public boolean isEnabled() { return enabled; }

    public void markPendingAir(Player player) { pendingAir.put(player.getUniqueId(), System.currentTimeMillis()); }

    public void clearPendingAir(Player player) { pendingAir.remove(player.getUniqueId()); }

    /**
     * Unlike the Player overload, this also drops a forced mark.
     */
    public void clearPendingAir(UUID playerId) { pendingAir.remove(playerId); forcedAir.remove(playerId); }

    public void markForcedAir(Player player) { forcedAir.add(player.getUniqueId()); }

    /**
     * Checks run in a fixed order: forced mark, then the enabled and world gates, then a pending
     * mark, then "always" mode. A forced hit returns before touching pendingAir, so a pending mark
     * survives it; every other path removes the pending mark, so one mark serves at most one
     * teleport.
     */
    public boolean consumeIfApplicable(Player player, World world) {
        UUID id = player.getUniqueId();
        if (forcedAir.remove(id)) return world != null;
        if (!enabled || world == null) { pendingAir.remove(id); return false; }
        // An empty world list means every world is allowed.
        if (!worlds.isEmpty() && !worlds.contains(world.getName())) { pendingAir.remove(id); return false; }
        Long pendingSince = pendingAir.remove(id);
        if (pendingSince != null) {
            // An expired mark returns false here and never falls through to the "always" mode
            // check.
            if (System.currentTimeMillis() - pendingSince >= PENDING_TTL_MS) return false;
            return player.hasPermission("justrtp.command.rtp.air");
        }
        // "always" mode checks a different permission node than the pending path above.
        return "always".equals(mode) && player.hasPermission("justrtp.airrtp");
    }

    /**
     * The ceiling is max_y, capped at two below the world height. Example: ground 64, drop 120,
     * max_y 310, world height 320 gives ceiling 310 and target min(310, 184) = 184. Ground 300
     * gives min(310, 420) = 310. X, Z, yaw and pitch come from the clone.
     */
    public Location toSkyLocation(Location ground) {
        World world = ground.getWorld();
        Location sky = ground.clone();
        int ceiling = maxY;
        if (world != null) ceiling = Math.min(ceiling, world.getMaxHeight() - 2);
        double targetY = Math.min(ceiling, ground.getY() + dropHeight);
        double minDrop = Math.min(ceiling, ground.getY() + 20.0);
        targetY = Math.max(targetY, minDrop);
        targetY = Math.min(targetY, ceiling);
        sky.setY(targetY);
        return sky;
    }

    public void beginGlide(Player player, Location groundLocation) {
        if (player == null) return;
        // Runs on the player's own entity scheduler, so session setup touches the player on the
        // thread that owns it.
        plugin.getFoliaScheduler().runAtEntity(player, () -> startSession(player, groundLocation));
    }

    private void startSession(Player player, Location groundLocation) {
        if (!player.isOnline()) return;
        // Ends any existing session first, so a second drop replaces the old task and canopy
        // instead of leaking them.
        endGlide(player, false);
        if (blockElytra && player.isGliding()) {
            try { player.setGliding(false); } catch (Throwable ignored) {}
        }
        if (slowFalling) applySlowFalling(player);
        // The canopy spawns closed at 20% width and opens one tick later, giving the client a size
        // change to interpolate.
        Display canopy = parachuteEnabled ? spawnCanopy(player) : null;
        if (canopy != null) {
            plugin.getFoliaScheduler().runAtEntityLater(player, () -> openCanopy(canopy), 1L);
        }
        GlideSession session = new GlideSession(player.getUniqueId(), canopy, groundLocation.getY(), System.currentTimeMillis());
        sessions.put(player.getUniqueId(), session);
        // The prior allowFlight value is saved so endGlideInternal() can restore it; the flying
        // state is not restored.
        if (blockFlight && (player.getAllowFlight() || player.isFlying())) {
            session.flightBlocked = true;
            session.priorAllowFlight = player.getAllowFlight();
            try { player.setFlying(false); player.setAllowFlight(false); } catch (Throwable ignored) {}
        }

        playConfiguredSound(player, "air_rtp.effects.deploy_sound", 1.0f, 1.0f);
        sendConfiguredTitle(player, "air_rtp.effects.deploy_title");
        plugin.getLocaleManager().sendMessage(player, "air_rtp.deployed");

        // Both the first delay and the repeat interval equal loopPeriodTicks.
        session.task = plugin.getFoliaScheduler().runTimerAtEntity(player, () -> tickGlide(player.getUniqueId()), loopPeriodTicks, loopPeriodTicks);
    }

    /**
     * Landing is tested before the timeout, so a player who touches ground after the limit still
     * gets the landed sound and message.
     */
    private void tickGlide(UUID playerId) {
        GlideSession session = sessions.get(playerId);
        if (session == null) return;
        Player player = Bukkit.getPlayer(playerId);
        // Bukkit.getPlayer() returns null for an offline player, so the session is ended by id
        // alone.
        if (player == null || !player.isOnline()) {
            endGlideById(playerId, false);
            return;
        }

        long elapsed = System.currentTimeMillis() - session.startMillis;
        if (player.isOnGround() || isNearGround(player)) {
            endGlide(player, true);
            return;
        }
        // On timeout the session ends without the landed handling, and slow falling is kept.
        if (elapsed > maxSeconds * 1000L) {
            endGlideKeepFall(player);
            return;
        }

        // Re-apply slow falling roughly every 4 seconds (once per window of one tick period)
        if (slowFalling && (elapsed % 4000L) < (loopPeriodTicks * 50L)) applySlowFalling(player);
        // Steering is skipped entirely when the configured strength is zero.
        if (steerStrength > 0) applySteer(player);

        // Canopy failures are swallowed so the trail still spawns and the timer keeps running.
        try {
            if (session.canopy != null && session.canopy.isValid()) {
                followCanopy(session.canopy, player);
                if (animate) {
                    // The phase advances 0.15 per tick and is shared by the canopy animation and
                    // the strings, so both sway in step.
                    session.swayPhase += 0.15f;
                    animateCanopy(session);
                }
                if (stringsEnabled) drawStrings(player, session.swayPhase);
            }
        } catch (Throwable ignored) {}
        if (trailEnabled) spawnTrail(player);
    }

    private void followCanopy(Display canopy, Player player) {
        Location loc = player.getLocation();
        // Built without yaw or pitch, so the canopy keeps a fixed orientation when the player
        // turns the camera.
        Location target = new Location(loc.getWorld(), loc.getX(), loc.getY(), loc.getZ());
        try { canopy.teleportAsync(target); } catch (Throwable ignored) {}
    }

    /**
     * Four strings run from the canopy corners to just above the player's head. Example: scale 3
     * gives half = 1.5. At full sway (0.12) the X offset becomes 1.5 × 1.12 = 1.68, and the lower
     * ends meet at 15% of the corner offset, 1.10 blocks above the feet.
     */
    private void drawStrings(Player player, float swayPhase) {
        Location base = player.getLocation();
        World world = base.getWorld();
        if (world == null) return;
        float sway = (float) (Math.sin(swayPhase) * 0.12);
        double half = parachuteScale / 2.0;
        double topY = parachuteYOffset - 0.10;
        double anchorY = 1.10;
        double[][] corners = {{+half, +half}, {-half, +half}, {+half, -half}, {-half, -half}};
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(230, 230, 235), 0.7f);
        // Draw a line of dust particles from each canopy corner down to the player
        for (double[] c : corners) {
            // Only X is scaled by sway, matching the canopy's tilt about the Z axis.
            double cx = c[0] + sway * c[0];
            double cz = c[1];
            double topX = base.getX() + cx, topZ = base.getZ() + cz;
            double topWorldY = base.getY() + topY;
            double botX = base.getX() + cx * 0.15, botZ = base.getZ() + cz * 0.15;
            double botWorldY = base.getY() + anchorY;
            // Seven points per string (i from 0 to 6 inclusive), so 28 dust particles per tick.
            int points = 6;
            for (int i = 0; i <= points; i++) {
                double t = (double) i / points;
                double px = topX + (botX - topX) * t;
                double py = topWorldY + (botWorldY - topWorldY) * t;
                double pz = topZ + (botZ - topZ) * t;
                world.spawnParticle(Particle.DUST, px, py, pz, 1, 0, 0, 0, 0, dust);
            }
        }
    }

    /**
     * Only while sprinting: the horizontal look direction, scaled to steerStrength, is added to
     * the current velocity, and vertical speed is kept. Example: velocity X 0.85 plus a push of
     * 0.08 gives 0.93, which is scaled back to the 0.9 blocks-per-tick cap.
     */
    private void applySteer(Player player) {
        if (!player.isSprinting()) return;
        Vector dir = player.getLocation().getDirection();
        dir.setY(0);
        // Looking almost straight up or down leaves a near-zero horizontal vector that normalize()
        // cannot turn into a direction.
        if (dir.lengthSquared() < 1.0e-4) return;
        dir.normalize().multiply(steerStrength);
        Vector velocity = player.getVelocity();
        Vector horizontal = new Vector(velocity.getX() + dir.getX(), velocity.getY(), velocity.getZ() + dir.getZ());
        double maxH = 0.9;
        double hSpeedSq = horizontal.getX() * horizontal.getX() + horizontal.getZ() * horizontal.getZ();
        if (hSpeedSq > maxH * maxH) {
            double scale = maxH / Math.sqrt(hSpeedSq);
            horizontal.setX(horizontal.getX() * scale);
            horizontal.setZ(horizontal.getZ() * scale);
        }
        player.setVelocity(horizontal);
    }

    /**
     * Samples the block 0.3 below the feet; a non-passable block counts as about to land before
     * isOnGround() turns true.
     */
    private boolean isNearGround(Player player) {
        Location loc = player.getLocation();
        if (loc.getWorld() == null) return false;
        return !loc.clone().subtract(0, 0.3, 0).getBlock().isPassable();
    }

    private void applySlowFalling(Player player) {
        try {
            // Lasts maxSeconds × 20 + 40 ticks (30 s gives 640 ticks, i.e. 32 s), so the effect
            // outlasts the glide; amplifier 0 with no particles or icon.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, maxSeconds * 20 + 40, 0, false, false, false));
        } catch (Throwable ignored) {}
    }

    /**
     * "ITEM" selects an item display and any other type a block display. A failure is logged at
     * debug level and returns null, and the glide then runs without a canopy.
     */
    private Display spawnCanopy(Player player) {
        try {
            Location spawnLoc = player.getLocation();
            World world = spawnLoc.getWorld();
            if (world == null) return null;
            // The closed state is 20% of the configured width, the starting point for
            // openCanopy().
            Transformation closed = canopyTransform((float) parachuteScale * 0.2f, 0f, 0f);
            Display display;
            if ("ITEM".equals(parachuteType)) {
                display = world.spawn(spawnLoc, ItemDisplay.class, d -> {
                    d.setItemStack(new ItemStack(resolveMaterial(Material.LEATHER, false)));
                    configureDisplay(d, closed);
                });
            } else {
                BlockData blockData = resolveMaterial(Material.WHITE_WOOL, true).createBlockData();
                display = world.spawn(spawnLoc, BlockDisplay.class, d -> {
                    d.setBlock(blockData);
                    configureDisplay(d, closed);
                });
            }
            return display;
        } catch (Throwable t) {
            plugin.getRTPLogger().debug("AIRRTP", "Failed to spawn parachute canopy: " + t.getMessage());
            return null;
        }
    }

    /**
     * The translation centres the box on the entity's X/Z and raises it by the y offset plus bob;
     * sway tilts it about Z. Thickness is 18% of width but at least 0.3, so width 3 gives 0.54.
     */
    private Transformation canopyTransform(float width, float bobY, float sway) {
        float thin = Math.max(0.3f, width * 0.18f);
        return new Transformation(
                new Vector3f(-width / 2f, (float) parachuteYOffset + bobY, -width / 2f),
                new AxisAngle4f(sway, 0f, 0f, 1f),
                new Vector3f(width, thin, width),
                new AxisAngle4f(0f, 0f, 0f, 1f));
    }

    /**
     * Non-persistent, so the canopy is not saved with the chunk. The interpolation time is one
     * tick longer than the update period, so each change blends into the next.
     */
    private void configureDisplay(Display d, Transformation transformation) {
        d.setTransformation(transformation);
        d.setBillboard(Display.Billboard.FIXED);
        d.setPersistent(false);
        d.setViewRange(1.2f);
        d.setInterpolationDelay(0);
        d.setInterpolationDuration(Math.max(2, loopPeriodTicks + 1));
        try { d.setTeleportDuration(Math.max(1, loopPeriodTicks)); } catch (Throwable ignored) {}
        try { d.setBrightness(new Display.Brightness(15, 15)); } catch (Throwable ignored) {}
    }

    /**
     * Grows from the closed transform to full width over 8 ticks.
     */
    private void openCanopy(Display canopy) {
        if (canopy == null || !canopy.isValid()) return;
        canopy.setInterpolationDelay(0);
        canopy.setInterpolationDuration(8);
        canopy.setTransformation(canopyTransform((float) parachuteScale, 0f, 0f));
    }

    private void animateCanopy(GlideSession session) {
        Display canopy = session.canopy;
        float sway = (float) (Math.sin(session.swayPhase) * 0.12);
        // The bob uses half the phase rate, so the vertical bounce is slower than the sway; both
        // amplitudes are 0.12.
        float bob = (float) (Math.sin(session.swayPhase * 0.5) * 0.12);
        canopy.setInterpolationDelay(0);
        canopy.setInterpolationDuration(Math.max(2, loopPeriodTicks + 1));
        canopy.setTransformation(canopyTransform((float) parachuteScale, bob, sway));
    }

    private void spawnTrail(Player player) {
        // The trail comes out half a block below the canopy height, spread 0.4 horizontally and
        // 0.1 vertically, with zero speed.
        Location loc = player.getLocation().add(0, parachuteYOffset - 0.5, 0);
        World world = loc.getWorld();
        if (world == null) return;
        world.spawnParticle(trailParticle, loc, trailCount, 0.4, 0.1, 0.4, 0.0);
    }

    public void endGlide(Player player, boolean landed) {
        if (player == null) return;
        endGlideInternal(player.getUniqueId(), player, landed, false);
    }

    /**
     * Slow falling is refreshed and kept, so the player keeps drifting down after a timeout
     * instead of dropping at full speed.
     */
    private void endGlideKeepFall(Player player) {
        if (player == null) return;
        if (slowFalling) applySlowFalling(player);
        endGlideInternal(player.getUniqueId(), player, false, true);
    }

    private void endGlideById(UUID playerId, boolean landed) {
        endGlideInternal(playerId, Bukkit.getPlayer(playerId), landed, false);
    }

    /**
     * Removing from the map first makes ending idempotent: a repeated call finds no session and
     * returns. The task and canopy are cleaned up even when the player is null or offline; only
     * the per-player restoration is skipped.
     */
    private void endGlideInternal(UUID playerId, Player player, boolean landed, boolean keepSlowFall) {
        GlideSession session = sessions.remove(playerId);
        if (session == null) return;
        if (session.task != null) session.task.cancel();
        removeCanopy(session.canopy);

        if (player != null && player.isOnline()) {
            if (session.flightBlocked) {
                try { player.setAllowFlight(session.priorAllowFlight); } catch (Throwable ignored) {}
            }
            if (slowFalling && !keepSlowFall) {
                try { player.removePotionEffect(PotionEffectType.SLOW_FALLING); } catch (Throwable ignored) {}
            }
            if (landed) {
                // Clearing fall distance keeps the landing from dealing damage.
                try { player.setFallDistance(0); } catch (Throwable ignored) {}
                playConfiguredSound(player, "air_rtp.effects.land_sound", 1.0f, 1.0f);
                plugin.getLocaleManager().sendMessage(player, "air_rtp.landed");
            }
        }
    }

    private void removeCanopy(Display canopy) {
        if (canopy == null) return;
        // While the plugin is disabling (shutdown) nothing can be scheduled, so the canopy goes at once.
        if (!plugin.isEnabled()) { canopy.remove(); return; }
        // Removal is queued on the canopy's own entity scheduler; the validity check skips a
        // canopy already gone by then.
        plugin.getFoliaScheduler().runAtEntity(canopy, () -> {
            try { if (canopy.isValid()) canopy.remove(); } catch (Throwable ignored) {}
        });
    }

    public boolean isGliding(UUID playerId) { return sessions.containsKey(playerId); }

    /**
     * These three checks each need both their config flag and an active session.
     */
    public boolean cancelFallDamage(UUID playerId) { return noFallDamage && sessions.containsKey(playerId); }

    public boolean blockElytraFor(UUID playerId) { return blockElytra && sessions.containsKey(playerId); }

    public boolean blockFlightFor(UUID playerId) { return blockFlight && sessions.containsKey(playerId); }

    /**
     * Only the label is lowercased; it must arrive without a leading slash to match the normalized
     * entries.
     */
    public boolean isAirCommandBlocked(UUID playerId, String commandLabel) {
        if (blockedCommands.isEmpty() || commandLabel == null) return false;
        if (!sessions.containsKey(playerId)) return false;
        return blockedCommands.contains(commandLabel.toLowerCase(Locale.ROOT));
    }

    public void shutdown() {
        // Iterates over a copy because endGlideById() removes entries from sessions during the
        // loop.
        for (UUID id : new HashSet<>(sessions.keySet())) endGlideById(id, false);
        sessions.clear();
        pendingAir.clear();
        forcedAir.clear();
    }

    /**
     * A block display needs a block material and an item display an item material; a non-match,
     * unknown name or exception returns the fallback.
     */
    private Material resolveMaterial(Material fallback, boolean needBlock) {
        try {
            Material m = Material.matchMaterial(parachuteMaterial);
            if (m == null || (needBlock ? !m.isBlock() : !m.isItem())) return fallback;
            return m;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * A blank or absent path plays nothing.
     */
    private void playConfiguredSound(Player player, String path, float volume, float pitch) {
        String sound = plugin.getConfig().getString(path, "");
        if (sound == null || sound.isBlank()) return;
        SoundUtil.play(player, sound, volume, pitch);
    }

    /**
     * A title shows only when its section exists; "enabled" defaults to true. Timings are 200 ms
     * fade-in, 1200 ms stay and 400 ms fade-out, and null text becomes empty.
     */
    private void sendConfiguredTitle(Player player, String path) {
        ConfigurationSection cs = plugin.getConfig().getConfigurationSection(path);
        if (cs == null || !cs.getBoolean("enabled", true)) return;
        String main = cs.getString("main", "");
        String sub = cs.getString("sub", "");
        Title title = Title.title(
                mm.deserialize(main == null ? "" : main),
                mm.deserialize(sub == null ? "" : sub),
                Title.Times.times(
                        Duration.ofMillis(200),
                        Duration.ofMillis(1200),
                        Duration.ofMillis(400)
                )
        );
        player.showTitle(title);
    }

    /**
     * Per-glide state: the task is set after construction, swayPhase changes every tick, and the
     * flight fields are read back by endGlideInternal().
     */
    private static final class GlideSession {
        final UUID playerId;
        final Display canopy;
        final double groundY;
        final long startMillis;
        CancellableTask task;
        float swayPhase;
        boolean flightBlocked;
        boolean priorAllowFlight;

        GlideSession(UUID playerId, Display canopy, double groundY, long startMillis) {
            this.playerId = playerId;
            this.canopy = canopy;
            this.groundY = groundY;
            this.startMillis = startMillis;
        }
    }
}
