package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.api.RtpSafetyProvider;
import eu.raldelin.justRTP.utils.FailedAreaMemory;
import eu.raldelin.justRTP.utils.FormatUtils;
import eu.raldelin.justRTP.utils.RtpShape;
import eu.raldelin.justRTP.utils.TerrainMemory;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Finds safe random destinations and teleports players to them. Searches sample the configured
 * shape around the world's centre, skip areas the failed-area and terrain memories name, and load
 * each candidate's chunk asynchronously.
 */
public class RtpService {

    private static final Set<Material> HARMFUL = EnumSet.of(Material.LAVA, Material.MAGMA_BLOCK,
            Material.CACTUS, Material.FIRE, Material.POWDER_SNOW);

    private final JustRTP plugin;
    private final FailedAreaMemory failedAreas = new FailedAreaMemory();
    private final TerrainMemory terrainMemory = new TerrainMemory();
    private final File terrainFile;
    /** Attempts the last finished search for a player took, for the analytics of its teleport. */
    private final Map<UUID, Integer> lastAttempts = new ConcurrentHashMap<>();
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public RtpService(JustRTP plugin) {
        this.plugin = plugin;
        this.terrainFile = new File(plugin.getDataFolder(), "terrain_memory.dat");
        reload();
        terrainMemory.loadOnce(terrainFile);
    }

    public void reload() {
        failedAreas.reload(plugin.getConfig());
        terrainMemory.reload(plugin.getConfig());
    }

    public void saveTerrainMemory() {
        terrainMemory.save(terrainFile);
    }

    // ------------------------------------------------------------------ search

    public CompletableFuture<Optional<Location>> findSafeLocation(Player player, World world, int attempts,
                                                                   Optional<Integer> minRadius, Optional<Integer> maxRadius) {
        return findSafeLocation(player, world, attempts, minRadius, maxRadius, true);
    }

    /** With {@code generate} false only chunks that already exist are looked at: a candidate in any other is skipped. */
    public CompletableFuture<Optional<Location>> findSafeLocation(Player player, World world, int attempts,
                                                                   Optional<Integer> minRadius, Optional<Integer> maxRadius,
                                                                   boolean generate) {
        String base = "custom_worlds." + world.getName() + ".";
        return search(player, world, attempts, minRadius, maxRadius,
                plugin.getConfig().getInt(base + "center_x", 0), plugin.getConfig().getInt(base + "center_z", 0), generate);
    }

    public CompletableFuture<Optional<Location>> findSafeLocation(Player player, World world, int attempts,
                                                                   Optional<Integer> minRadius, Optional<Integer> maxRadius,
                                                                   int centerX, int centerZ) {
        return search(player, world, attempts, minRadius, maxRadius, centerX, centerZ, true);
    }

    private CompletableFuture<Optional<Location>> search(Player player, World world, int attempts,
                                                         Optional<Integer> minRadius, Optional<Integer> maxRadius,
                                                         int centerX, int centerZ, boolean generate) {
        ConfigManager cm = plugin.getConfigManager();
        int min = minRadius.orElseGet(() -> cm.getInt(player, world, "min_radius", 100));
        int max = maxRadius.orElseGet(() -> cm.getInt(player, world, "max_radius", 5000));
        int tries = attempts > 0 ? attempts : Math.max(1, plugin.getConfig().getInt("settings.attempts", 25));
        RtpShape shape = RtpShape.fromString(plugin.getConfig().getString("rtp_settings.shape", "ROUND"));
        CompletableFuture<Optional<Location>> result = new CompletableFuture<>();
        attempt(result, player, world, shape, min, max, centerX, centerZ, generate, 1, tries);
        return result;
    }

    /** With no radius override the world's cached spot is taken when there is one; else a search. */
    public CompletableFuture<Optional<Location>> findSafeLocationCachedOrSearch(Player player, World world, int attempts,
                                                                                Optional<Integer> minRadius,
                                                                                Optional<Integer> maxRadius) {
        if (minRadius.isEmpty() && maxRadius.isEmpty()) {
            Location cached = plugin.getLocationCacheManager().poll(world);
            if (cached != null) {
                return CompletableFuture.completedFuture(Optional.of(cached));
            }
        }
        return findSafeLocation(player, world, attempts, minRadius, maxRadius);
    }

    /**
     * Tries attempts n to tries until one is safe. Spots skipped or judged at once are looped over,
     * and only a chunk that loads later resumes the search from its callback, so the stack does not
     * grow with the number of attempts.
     */
    private void attempt(CompletableFuture<Optional<Location>> result, Player player, World world, RtpShape shape,
                         int min, int max, int centerX, int centerZ, boolean generate, int n, int tries) {
        try {
            for (; n <= tries; n++) {
                double[] offset = shape.sample(min, max);
                int x = (int) Math.floor(centerX + offset[0]);
                int z = (int) Math.floor(centerZ + offset[1]);
                if (!world.getWorldBorder().isInside(new Location(world, x + 0.5, 64, z + 0.5))
                        || failedAreas.isBad(world, x, z) || terrainMemory.predictBad(world, x, z)) {
                    continue;
                }
                int at = n;
                CompletableFuture<Optional<Location>> judged = world.getChunkAtAsync(x >> 4, z >> 4, generate)
                        .thenApply(chunk -> judge(player, world, x, z, chunk, at));
                if (!judged.isDone() || judged.isCompletedExceptionally() || judged.join().isPresent()) {
                    judged.whenComplete((spot, err) -> {
                        if (err != null) result.completeExceptionally(err);
                        else if (spot.isPresent()) result.complete(spot);
                        else attempt(result, player, world, shape, min, max, centerX, centerZ, generate, at + 1, tries);
                    });
                    return;
                }
            }
            result.complete(Optional.empty());
        } catch (RuntimeException e) {
            result.completeExceptionally(e);
        }
    }

    /**
     * The spot on the highest block at x, z when it is safe; the outcome feeds the memories. A chunk
     * never generated (null) is skipped.
     */
    private Optional<Location> judge(Player player, World world, int x, int z, Chunk chunk, int attempt) {
        if (chunk == null) return Optional.empty();
        Block ground = world.getHighestBlockAt(x, z);
        Location spot = new Location(world, x + 0.5, ground.getY() + 1, z + 0.5);
        boolean safe = isSafe(ground) && providersAgree(spot, chunk);
        terrainMemory.record(world, x >> 4, z >> 4, safe);
        if (safe) {
            if (player != null) lastAttempts.put(player.getUniqueId(), attempt);
            return Optional.of(spot);
        }
        failedAreas.recordFailure(world, x >> 4, z >> 4);
        return Optional.empty();
    }

    /** Solid, dry and harmless ground with two passable, dry blocks above it. */
    static boolean isSafe(Block ground) {
        Material type = ground.getType();
        if (!type.isSolid() || ground.isLiquid() || HARMFUL.contains(type)) return false;
        for (int dy = 1; dy <= 2; dy++) {
            Block above = ground.getRelative(0, dy, 0);
            if (!above.isPassable() || above.isLiquid() || HARMFUL.contains(above.getType())) return false;
        }
        return true;
    }

    private boolean providersAgree(Location spot, Chunk chunk) {
        for (RegisteredServiceProvider<RtpSafetyProvider> rsp
                : Bukkit.getServicesManager().getRegistrations(RtpSafetyProvider.class)) {
            if (!rsp.getProvider().isSafe(spot, chunk)) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- teleport

    /**
     * Teleports {@code player} to {@code destination}, or drops them from the sky above it when an
     * air drop applies. {@code cost} is taken just before (0 charges nothing): a balance that no
     * longer covers it refuses the teleport, and a teleport that fails gives it back. On arrival the
     * teleport is counted, the /rtp cooldown starts when {@code applyCooldown}, {@code messageKey}
     * (if any) is sent with the world and coordinates plus {@code placeholders}, and {@code onSuccess} runs.
     */
    public CompletableFuture<Boolean> teleportPlayer(Player player, Location destination, String messageKey,
                                                     TagResolver placeholders, double cost, boolean applyCooldown,
                                                     Runnable onSuccess) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        if (!player.isOnline()) {
            result.complete(false);
            return result;
        }
        // A player who leaves before the task runs retires it; the result then completes false, so
        // the teleport queue and the party are not left waiting.
        boolean scheduled = player.getScheduler().execute(plugin, () -> {
            AirRTPManager air = plugin.getAirRTPManager();
            boolean airDrop = air != null && air.consumeIfApplicable(player, destination.getWorld());
            Location target = airDrop ? air.toSkyLocation(destination) : destination;
            boolean charged = cost > 0 && plugin.getVaultHook().hasEconomy();
            if (charged && !plugin.getVaultHook().withdrawPlayer(player, cost)) {
                plugin.getLocaleManager().sendMessage(player, "economy.not_enough_money",
                        Placeholder.unparsed("cost", FormatUtils.formatCost(cost)));
                result.complete(false);
                return;
            }
            player.teleportAsync(target).whenComplete((ok, err) -> {
                boolean success = err == null && Boolean.TRUE.equals(ok);
                Integer attempts = lastAttempts.remove(player.getUniqueId());
                if (success) {
                    if (airDrop) air.beginGlide(player, destination);
                    plugin.getAnalyticsManager().recordTeleport(destination.getWorld().getName(), attempts == null ? 0 : attempts);
                    int cooldown = plugin.getConfig().getInt("settings.cooldown", 0);
                    if (applyCooldown && cooldown > 0 && !player.hasPermission("justrtp.cooldown.bypass")) {
                        cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + cooldown * 1000L);
                    }
                    if (messageKey != null) {
                        plugin.getLocaleManager().sendMessage(player, messageKey,
                                Placeholder.unparsed("world", destination.getWorld().getName()),
                                Placeholder.unparsed("x", String.valueOf(destination.getBlockX())),
                                Placeholder.unparsed("y", String.valueOf(destination.getBlockY())),
                                Placeholder.unparsed("z", String.valueOf(destination.getBlockZ())),
                                placeholders == null ? TagResolver.empty() : placeholders);
                    }
                    if (onSuccess != null) onSuccess.run();
                } else if (charged) {
                    plugin.getVaultHook().depositPlayer(player, cost);
                }
                result.complete(success);
            });
        }, () -> result.complete(false), 1L);
        if (!scheduled) result.complete(false);
        return result;
    }

    /** Seconds left on the player's /rtp cooldown, rounded up; 0 when ready. */
    public long cooldownRemaining(UUID playerId) {
        Long until = cooldowns.get(playerId);
        if (until == null) return 0;
        long remaining = until - System.currentTimeMillis();
        if (remaining <= 0) {
            cooldowns.remove(playerId);
            return 0;
        }
        return (remaining + 999) / 1000;
    }
}
