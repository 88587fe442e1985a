/*
 * Manages player parties, invitations, per-party teleport settings and a group random teleport
 * that only the leader can start. Every member's id maps to the same shared Party object in
 * partyByPlayer. Invites are keyed by the invited player, and cooldowns by the leader. A repeating
 * timer prunes expired invites and cooldowns, and the query methods also drop stale entries as
 * they read them. A group teleport runs in this order: teleportParty checks the leader, arms the
 * party's teleporting latch and charges the leader once. It then finds one anchor location, starts
 * the cooldown and hands off to dispatchTeleports, which releases the latch after each target's
 * teleportMember callback has reported back.
 */
package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.FormatUtils;
import eu.raldelin.justRTP.utils.task.CancellableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Tracks parties (1 leader + members) and teleports the whole party as a group,
 * started by the leader.
 *
 * <strong>Modes:</strong>
 * <ul>
 *   <li>{@link TeleportMode#TOGETHER} - one anchor location is found for the leader,
 *       then every member is sent to a safe spot near a point on a circle of radius
 *       {@code spreadDistance} around it (everyone lands close together but not on
 *       top of each other).</li>
 *   <li>{@link TeleportMode#SAME_SPOT} - one anchor is found and every member lands on
 *       the exact same block.</li>
 *   <li>{@link TeleportMode#INDIVIDUAL} - each member gets their own independent
 *       random location (effectively a group RTP in one command).</li>
 * </ul>
 */
public class RTPPartyManager {

    public enum TeleportMode {
        TOGETHER("Together", "Spread around one shared spot"),
        SAME_SPOT("Same spot", "Everyone lands on the exact same block"),
        INDIVIDUAL("Individual", "Each member gets their own random spot");

        private final String displayName;
        private final String description;

        TeleportMode(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        public String displayName() { return displayName; }
        public String description() { return description; }

        /**
         * Wraps in declaration order: INDIVIDUAL has ordinal 2, so (2 + 1) % 3 = 0 gives TOGETHER.
         */
        public TeleportMode next() {
            TeleportMode[] all = values();
            return all[(ordinal() + 1) % all.length];
        }

        /**
         * Matches constant names, not display names: " same_spot " trims and upper-cases to
         * SAME_SPOT, while "Same spot" becomes "SAME SPOT", which matches no constant and returns
         * def; null also returns def.
         */
        public static TeleportMode fromString(String raw, TeleportMode def) {
            if (raw == null) return def;
            try {
                return TeleportMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return def;
            }
        }
    }

    /**
     * Mutable settings are volatile and members is a copy-on-write set, so broadcasts can iterate
     * the set while other calls add or remove members. The constructor puts the leader into
     * members; removeMember picks a new leader when the leader goes.
     */
    public static final class Party {
        private volatile UUID leader;
        private final Set<UUID> members = new CopyOnWriteArraySet<>();
        private volatile TeleportMode mode;
        private volatile boolean airDrop;
        private volatile int spreadDistance;
        /** True while a group teleport for this party is being dispatched or arriving. */
        private final AtomicBoolean teleporting = new AtomicBoolean(false);
        /**
         * Bumped every time a fresh group teleport begins. The {@code teleporting} latch
         * is armed with a safety-watchdog task; a stale watchdog from an *earlier*, long
         * finished teleport must not clear the latch of a newer one.
         */
        private final AtomicInteger teleportGeneration = new AtomicInteger();

        /**
         * Private, so parties are only created through createParty, which also registers the
         * leader in partyByPlayer.
         */
        private Party(UUID leader, TeleportMode mode, int spreadDistance) {
            this.leader = leader;
            this.mode = mode;
            this.spreadDistance = spreadDistance;
            this.members.add(leader);
        }

        public UUID getLeader() { return leader; }
        public boolean isLeader(UUID id) { return leader.equals(id); }
        /** Leader first, then the remaining members. */
        public List<UUID> getMembers() {
            // Builds a fresh list, moves the leader to index 0 and keeps the others in the set's
            // insertion order. teleportParty relies on this order, so in TOGETHER mode the leader
            // takes the first circle slot.
            List<UUID> list = new ArrayList<>(members);
            list.remove(leader);
            list.add(0, leader);
            return list;
        }
        public int size() { return members.size(); }
        public TeleportMode getMode() { return mode; }
        public boolean isAirDrop() { return airDrop; }
        public int getSpreadDistance() { return spreadDistance; }
        public boolean isTeleporting() { return teleporting.get(); }
    }

    /**
     * Holds the Party object itself rather than a leader id, so stillValid can check that this
     * exact party is still registered; expiresAt is epoch milliseconds.
     */
    private record PendingInvite(Party party, UUID inviter, long expiresAt) {}

    private final JustRTP plugin;
    /**
     * One entry per member, each pointing at that member's Party; a player belongs to at most one
     * party.
     */
    private final Map<UUID, Party> partyByPlayer = new ConcurrentHashMap<>();
    /**
     * Keyed by the invited player, so each player can hold only one pending invite at a time.
     */
    private final Map<UUID, PendingInvite> invites = new ConcurrentHashMap<>();
    /**
     * Leader id mapped to the epoch millisecond at which the party teleport cooldown ends.
     */
    private final Map<UUID, Long> partyCooldowns = new ConcurrentHashMap<>();
    private CancellableTask sweepTask;

    // Settings, refreshed by reload()
    private volatile boolean enabled;
    private volatile int maxSize;
    private volatile long inviteExpiryMs;
    private volatile TeleportMode defaultMode;
    private volatile int defaultSpread;
    private volatile int cooldownSeconds;
    private volatile double cost;
    private volatile boolean pullCrossWorld;

    public RTPPartyManager(JustRTP plugin) {
        this.plugin = plugin;
        reload();
        // Periodically evict expired invites and cooldowns.
        this.sweepTask = plugin.getFoliaScheduler().runTimer(() -> {
            long now = System.currentTimeMillis();
            invites.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
            partyCooldowns.entrySet().removeIf(entry -> entry.getValue() < now);
        }, 1200L, 1200L);
    }

    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("party.enabled", true);
        // Clamped to 2..14, so a configured 20 becomes 14 and a configured 1 becomes 2.
        this.maxSize = Math.max(2, Math.min(14, plugin.getConfig().getInt("party.max_size", 8)));
        // Seconds are floored at 10 and then converted to milliseconds: a configured 5 gives 10000
        // ms.
        this.inviteExpiryMs = Math.max(10, plugin.getConfig().getLong("party.invite_expiry_seconds", 60)) * 1000L;
        this.defaultMode = TeleportMode.fromString(plugin.getConfig().getString("party.default_mode", "TOGETHER"), TeleportMode.TOGETHER);
        // Like defaultMode, this only seeds new parties; existing parties keep the mode and spread
        // they already have.
        this.defaultSpread = Math.max(2, Math.min(64, plugin.getConfig().getInt("party.spread_distance", 12)));
        this.cooldownSeconds = Math.max(0, plugin.getConfig().getInt("party.cooldown", 30));
        this.cost = Math.max(0.0D, plugin.getConfig().getDouble("party.cost", 0.0D));
        this.pullCrossWorld = plugin.getConfig().getBoolean("party.pull_cross_world", true);
    }

    /**
     * Cancels the sweep timer and forgets all parties and invites; partyCooldowns is left as it
     * is.
     */
    public void shutdown() {
        if (sweepTask != null && !sweepTask.isCancelled()) {
            sweepTask.cancel();
        }
        partyByPlayer.clear();
        invites.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxSize() {
        return maxSize;
    }

    // ──────────────────────────────────────────────────────────────── queries

    public Party getParty(UUID playerId) {
        return partyByPlayer.get(playerId);
    }

    public boolean hasPendingInvite(UUID playerId) {
        // An invite counts only if it has not expired and stillValid still holds. Otherwise it is
        // removed here, which lets invite send a fresh one afterwards.
        PendingInvite invite = invites.get(playerId);
        if (invite == null) return false;
        if (invite.expiresAt() < System.currentTimeMillis() || !stillValid(invite.party())) {
            invites.remove(playerId);
            return false;
        }
        return true;
    }

    public String inviterNameOf(UUID playerId) {
        PendingInvite invite = invites.get(playerId);
        if (invite == null) return "";
        // Prefers the inviter's current name, falls back to the current leader's name, and returns
        // an empty string if neither is online.
        Player inviter = Bukkit.getPlayer(invite.inviter());
        if (inviter != null) return inviter.getName();
        Player leader = Bukkit.getPlayer(invite.party().leader);
        return leader != null ? leader.getName() : "";
    }

    private boolean stillValid(Party party) {
        Player leader = Bukkit.getPlayer(party.leader);
        // The identity check (==) fails once the party has been dissolved or the leader has moved
        // to another party object, even if the leader is still online.
        return leader != null && leader.isOnline() && partyByPlayer.get(party.leader) == party;
    }

    // ─────────────────────────────────────────────────────────────── membership

    /** Creates a party for {@code player}, or returns the party they already lead/are in. */
    public Party createParty(Player player) {
        if (!enabled) {
            plugin.getLocaleManager().sendMessage(player, "party.disabled");
            return null;
        }
        // An existing party is returned silently, whether or not the player leads it; invite
        // checks leadership afterwards.
        Party existing = partyByPlayer.get(player.getUniqueId());
        if (existing != null) {
            return existing;
        }
        Party party = new Party(player.getUniqueId(), defaultMode, defaultSpread);
        // putIfAbsent settles concurrent creation: the call that loses gets the winner's party
        // back and sends no "created" message.
        Party raced = partyByPlayer.putIfAbsent(player.getUniqueId(), party);
        if (raced != null) return raced;
        plugin.getLocaleManager().sendMessage(player, "party.created");
        return party;
    }

    public boolean invite(Player leaderPlayer, Player target) {
        if (!enabled) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.disabled");
            return false;
        }
        if (target == null || !target.isOnline()) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.player_not_found");
            return false;
        }
        if (target.getUniqueId().equals(leaderPlayer.getUniqueId())) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.cannot_invite_self");
            return false;
        }
        // Inviting implicitly creates a party for a player who has none.
        Party party = createParty(leaderPlayer);
        if (party == null) return false;
        if (!party.isLeader(leaderPlayer.getUniqueId())) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.not_leader");
            return false;
        }
        if (party.size() >= maxSize) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.full", Placeholder.unparsed("max", String.valueOf(maxSize)));
            return false;
        }
        // Rejects targets who already belong to any party, not only this one.
        if (partyByPlayer.containsKey(target.getUniqueId())) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.target_in_party", Placeholder.unparsed("player", target.getName()));
            return false;
        }
        if (hasPendingInvite(target.getUniqueId())) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.already_invited", Placeholder.unparsed("player", target.getName()));
            return false;
        }
        // Expiry is measured from now: with the default 60 seconds the invite lapses 60000 ms
        // later.
        invites.put(target.getUniqueId(), new PendingInvite(party, leaderPlayer.getUniqueId(), System.currentTimeMillis() + inviteExpiryMs));
        plugin.getLocaleManager().sendMessage(leaderPlayer, "party.invited", Placeholder.unparsed("player", target.getName()));
        plugin.getLocaleManager().sendMessage(target, "party.invite_received",
            Placeholder.unparsed("player", leaderPlayer.getName()),
            Placeholder.unparsed("seconds", String.valueOf(inviteExpiryMs / 1000)));
        return true;
    }

    public void accept(Player player) {
        // The invite is removed up front, so it is used up even when a later check rejects the
        // join.
        PendingInvite invite = invites.remove(player.getUniqueId());
        if (invite == null || invite.expiresAt() < System.currentTimeMillis() || !stillValid(invite.party())) {
            plugin.getLocaleManager().sendMessage(player, "party.no_invite");
            return;
        }
        Party party = invite.party();
        if (partyByPlayer.containsKey(player.getUniqueId())) {
            plugin.getLocaleManager().sendMessage(player, "party.already_in_party");
            return;
        }
        // Size is checked again because the party may have filled up between the invite and this
        // accept.
        if (party.size() >= maxSize) {
            plugin.getLocaleManager().sendMessage(player, "party.full", Placeholder.unparsed("max", String.valueOf(maxSize)));
            return;
        }
        // The member is added before the broadcast, so the joining player also receives the joined
        // message.
        party.members.add(player.getUniqueId());
        partyByPlayer.put(player.getUniqueId(), party);
        broadcast(party, "party.joined", Placeholder.unparsed("player", player.getName()));
    }

    public void deny(Player player) {
        // Unlike accept, there is no expiry or validity check here; any stored invite can be
        // denied.
        PendingInvite invite = invites.remove(player.getUniqueId());
        if (invite == null) {
            plugin.getLocaleManager().sendMessage(player, "party.no_invite");
            return;
        }
        plugin.getLocaleManager().sendMessage(player, "party.denied");
        Player inviter = Bukkit.getPlayer(invite.inviter());
        if (inviter != null && inviter.isOnline()) {
            plugin.getLocaleManager().sendMessage(inviter, "party.invite_denied", Placeholder.unparsed("player", player.getName()));
        }
    }

    public void leave(Player player) {
        Party party = partyByPlayer.get(player.getUniqueId());
        if (party == null) {
            plugin.getLocaleManager().sendMessage(player, "party.not_in_party");
            return;
        }
        // Removing first means the broadcast below no longer reaches the leaver, who only gets the
        // left_self message. If the leader leaves, removeMember has already announced the new
        // leader.
        removeMember(party, player.getUniqueId());
        plugin.getLocaleManager().sendMessage(player, "party.left_self");
        broadcast(party, "party.left", Placeholder.unparsed("player", player.getName()));
    }

    public void kick(Player leaderPlayer, UUID memberId) {
        Party party = partyByPlayer.get(leaderPlayer.getUniqueId());
        if (party == null || !party.isLeader(leaderPlayer.getUniqueId())) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.not_leader");
            return;
        }
        // Kicking yourself or a non-member does nothing and sends no message.
        if (memberId.equals(leaderPlayer.getUniqueId()) || !party.members.contains(memberId)) {
            return;
        }
        removeMember(party, memberId);
        // The name is looked up after removal; nameOf also works for offline players, so kicks of
        // disconnected members are still announced.
        String name = nameOf(memberId);
        Player kicked = Bukkit.getPlayer(memberId);
        if (kicked != null && kicked.isOnline()) {
            plugin.getLocaleManager().sendMessage(kicked, "party.kicked_self");
        }
        broadcast(party, "party.kicked", Placeholder.unparsed("player", name));
    }

    public void disband(Player leaderPlayer) {
        Party party = partyByPlayer.get(leaderPlayer.getUniqueId());
        if (party == null || !party.isLeader(leaderPlayer.getUniqueId())) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.not_leader");
            return;
        }
        // Broadcast runs before dissolve because dissolve empties the member set that broadcast
        // iterates.
        broadcast(party, "party.disbanded");
        dissolve(party);
    }

    /** Removes one member, promoting a new leader if the leader left. */
    private void removeMember(Party party, UUID memberId) {
        party.members.remove(memberId);
        // The two-argument remove deletes the mapping only if it still points at this party.
        partyByPlayer.remove(memberId, party);
        // Once the last member is gone there is nobody to promote, and partyByPlayer already holds
        // no entry for this party.
        if (party.members.isEmpty()) {
            return;
        }
        if (party.leader.equals(memberId)) {
            // The new leader is the first remaining member in set iteration order, meaning the
            // earliest joiner still present.
            UUID next = party.members.iterator().next();
            party.leader = next;
            broadcast(party, "party.new_leader", Placeholder.unparsed("player", nameOf(next)));
        }
    }

    private void dissolve(Party party) {
        for (UUID member : party.members) {
            // Each mapping is removed only if it still points at this party. Clearing members
            // afterwards also makes stillValid reject any invites still held for it.
            partyByPlayer.remove(member, party);
        }
        party.members.clear();
    }

    /** Called on player quit - leaves any party and forgets pending invites. */
    public void handlePlayerQuit(Player player) {
        // Drops only invites sent to this player. Invites this player sent stay until stillValid
        // or the sweep rejects them.
        invites.remove(player.getUniqueId());
        Party party = partyByPlayer.get(player.getUniqueId());
        if (party != null) {
            removeMember(party, player.getUniqueId());
            broadcast(party, "party.left", Placeholder.unparsed("player", player.getName()));
        }
    }

    // ────────────────────────────────────────────────────── settings (leader only)

    public void cycleMode(Player leaderPlayer) {
        Party party = partyByPlayer.get(leaderPlayer.getUniqueId());
        if (party != null && party.isLeader(leaderPlayer.getUniqueId())) {
            // Non-leaders and players without a party are silently ignored, as in toggleAir and
            // adjustSpread.
            party.mode = party.mode.next();
        }
    }

    public void toggleAir(Player leaderPlayer) {
        Party party = partyByPlayer.get(leaderPlayer.getUniqueId());
        if (party != null && party.isLeader(leaderPlayer.getUniqueId())) {
            party.airDrop = !party.airDrop;
        }
    }

    public void adjustSpread(Player leaderPlayer, int delta) {
        Party party = partyByPlayer.get(leaderPlayer.getUniqueId());
        if (party != null && party.isLeader(leaderPlayer.getUniqueId())) {
            // Clamped to 2..64: a spread of 60 with delta +10 becomes 64, and a spread of 3 with
            // delta -5 becomes 2.
            party.spreadDistance = Math.max(2, Math.min(64, party.spreadDistance + delta));
        }
    }

    /** Seconds of party-teleport cooldown remaining for a leader (0 = ready). */
    public long cooldownRemaining(UUID leaderId) {
        Long until = partyCooldowns.get(leaderId);
        if (until == null) return 0;
        long remaining = until - System.currentTimeMillis();
        if (remaining <= 0) {
            partyCooldowns.remove(leaderId);
            return 0;
        }
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and exactly 1000
        // ms gives 1.
        return (remaining + 999) / 1000;
    }

    // ────────────────────────────────────────────────────────── group teleport

    /**
     * Teleports the whole party according to their configured {@link TeleportMode}.
     * Only the leader can start this.
     */
    public void teleportParty(Player leaderPlayer) {
        if (!enabled) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.disabled");
            return;
        }
        Party party = partyByPlayer.get(leaderPlayer.getUniqueId());
        if (party == null || !party.isLeader(leaderPlayer.getUniqueId())) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.not_leader");
            return;
        }
        // When cooldownSeconds is 0 no cooldown is checked here or recorded later.
        if (cooldownSeconds > 0 && !leaderPlayer.hasPermission("justrtp.cooldown.bypass")) {
            long remaining = cooldownRemaining(leaderPlayer.getUniqueId());
            if (remaining > 0) {
                plugin.getLocaleManager().sendMessage(leaderPlayer, "party.cooldown", Placeholder.unparsed("time", String.valueOf(remaining)));
                return;
            }
        }
        // Atomically claims the latch, so a second start while one is running is refused. Every
        // early return below has to release it again.
        if (!party.teleporting.compareAndSet(false, true)) {
            plugin.getLocaleManager().sendMessage(leaderPlayer, "party.teleport_in_progress");
            return;
        }

        // All members are gathered into the leader's current world; with pullCrossWorld off,
        // members in other worlds are left out.
        final World world = leaderPlayer.getWorld();
        final List<Player> targets = new ArrayList<>();
        for (UUID id : party.getMembers()) {
            Player member = Bukkit.getPlayer(id);
            if (member == null || !member.isOnline()) continue;
            if (!pullCrossWorld && !member.getWorld().equals(world)) continue;
            targets.add(member);
        }
        if (targets.isEmpty()) {
            party.teleporting.set(false);
            return;
        }

        // Charge the leader once for the whole party.
        if (cost > 0 && plugin.getVaultHook() != null && plugin.getVaultHook().hasEconomy()
                && !leaderPlayer.hasPermission("justrtp.cost.bypass")) {
            if (plugin.getVaultHook().getBalance(leaderPlayer) < cost) {
                party.teleporting.set(false);
                plugin.getLocaleManager().sendMessage(leaderPlayer, "economy.not_enough_money", Placeholder.unparsed("cost", FormatUtils.formatCost(cost)));
                return;
            }
            plugin.getVaultHook().withdrawPlayer(leaderPlayer, cost);
        }

        broadcast(party, "party.teleporting", Placeholder.unparsed("world", world.getName()));

        // Safety watchdog: if anything goes wrong mid-dispatch and the latch is never
        // released, unstick the party after two minutes so it can teleport again. The
        // generation guard keeps a stale watchdog from releasing a *newer* teleport's latch.
        final int generation = party.teleportGeneration.incrementAndGet();
        plugin.getFoliaScheduler().runLater(() -> {
            if (party.teleportGeneration.get() == generation) {
                party.teleporting.set(false);
            }
        }, 20L * 120);

        plugin.getRtpService()
            .findSafeLocationCachedOrSearch(leaderPlayer, world, 0, Optional.empty(), Optional.empty())
            .whenComplete((anchorOpt, err) -> {
                if (err != null || anchorOpt == null || anchorOpt.isEmpty()) {
                    party.teleporting.set(false);
                    refundLeader(leaderPlayer);
                    broadcast(party, "party.no_location");
                    return;
                }
                // Cooldown starts once an anchor location has been found.
                if (cooldownSeconds > 0 && !leaderPlayer.hasPermission("justrtp.cooldown.bypass")) {
                    // With the default 30 seconds, the cooldown ends 30000 ms after the anchor is
                    // found.
                    partyCooldowns.put(leaderPlayer.getUniqueId(), System.currentTimeMillis() + cooldownSeconds * 1000L);
                }
                dispatchTeleports(party, targets, world, anchorOpt.get());
            });
    }

    /**
     * Sends each member to a safe spot according to the party's mode, then releases
     * the teleporting flag once every member has been processed.
     */
    private void dispatchTeleports(Party party, List<Player> targets, World world, Location anchor) {
        // Counts down once per target. Each mode path ends in teleportMember, which calls onDone
        // exactly once per member, so the latch is released after the last member finishes.
        AtomicInteger remaining = new AtomicInteger(targets.size());
        Runnable onOneDone = () -> {
            if (remaining.decrementAndGet() == 0) {
                party.teleporting.set(false);
            }
        };

        for (int i = 0; i < targets.size(); i++) {
            final Player member = targets.get(i);
            // The mode is read from the party on each iteration rather than captured once.
            switch (party.mode) {
                case SAME_SPOT -> teleportMember(party, member, anchor.clone(), onOneDone);
                case TOGETHER -> {
                    // Targets sit at equal angles around the anchor: with 4 targets, i = 1 gives
                    // π/2. Spread 12 then yields offsets (0, 12), and i = 0 (the leader) gets (12,
                    // 0). The int cast truncates toward zero, so sin(2π/3) * 12 ≈ 10.39 becomes
                    // 10.
                    double angle = (2 * Math.PI * i) / targets.size();
                    int offsetX = (int) (Math.cos(angle) * party.spreadDistance);
                    int offsetZ = (int) (Math.sin(angle) * party.spreadDistance);
                    Location around = anchor.clone().add(offsetX, 0, offsetZ);
                    plugin.getRtpService()
                        .findSafeLocation(member, world, 10, Optional.of(0), Optional.of(5), around.getBlockX(), around.getBlockZ())
                        .whenComplete((loc, err) -> {
                            // Falls back to the shared anchor when the nearby search fails or
                            // finds nothing, so the member is still teleported.
                            Location destination = (err == null && loc != null) ? loc.orElse(anchor).clone() : anchor.clone();
                            teleportMember(party, member, destination, onOneDone);
                        });
                }
                case INDIVIDUAL -> plugin.getRtpService()
                    .findSafeLocationCachedOrSearch(member, world, 0, Optional.empty(), Optional.empty())
                    .whenComplete((loc, err) -> {
                        // Here too a failed individual search falls back to the party's anchor
                        // instead of skipping the member.
                        Location destination = (err == null && loc != null) ? loc.orElse(anchor).clone() : anchor.clone();
                        teleportMember(party, member, destination, onOneDone);
                    });
            }
        }
    }

    private void teleportMember(Party party, Player member, Location destination, Runnable onDone) {
        // A member who logged off still counts as done, or the latch would wait for the watchdog.
        if (!member.isOnline()) {
            onDone.run();
            return;
        }
        // Air drop applies only when the party has it on and the air manager exists and is
        // enabled.
        boolean air = party.airDrop && plugin.getAirRTPManager() != null && plugin.getAirRTPManager().isEnabled();
        if (air) {
            // The member is marked before the teleport starts; a failed teleport clears the mark
            // below so it does not carry over to a later teleport.
            plugin.getAirRTPManager().markForcedAir(member);
        }
        plugin.getRtpService()
            .teleportPlayer(member, destination, null, null, 0.0D, false, null)
            .whenComplete((success, err) -> {
                if ((err != null || success == null || !success) && air) {
                    plugin.getAirRTPManager().clearPendingAir(member.getUniqueId());
                }
                // A null or false result counts as failure just like an exception.
                if ((err != null || success == null || !success) && member.isOnline()) {
                    plugin.getLocaleManager().sendMessage(member, "party.teleport_failed");
                }
                onDone.run();
            });
    }

    /**
     * Returns under the same conditions in which teleportParty made no charge.
     */
    private void refundLeader(Player leaderPlayer) {
        if (cost <= 0 || plugin.getVaultHook() == null || !plugin.getVaultHook().hasEconomy()
                || leaderPlayer.hasPermission("justrtp.cost.bypass")) {
            return;
        }
        Runnable refund = () -> plugin.getVaultHook().depositPlayer(leaderPlayer, cost);
        // Deposits on the leader's entity scheduler when the leader is online, otherwise
        // immediately.
        if (leaderPlayer.isOnline()) {
            plugin.getFoliaScheduler().runAtEntity(leaderPlayer, refund);
        } else {
            plugin.getFoliaScheduler().runNow(refund);
        }
    }

    // ────────────────────────────────────────────────────────────────── helpers

    public void broadcast(Party party, String messageKey, TagResolver... resolvers) {
        // Reads the live member set, so the message reaches whoever belongs to the party at this
        // moment; offline members are skipped.
        for (UUID id : party.members) {
            Player member = Bukkit.getPlayer(id);
            if (member != null && member.isOnline()) {
                plugin.getLocaleManager().sendMessage(member, messageKey, resolvers);
            }
        }
    }

    private String nameOf(UUID id) {
        Player online = Bukkit.getPlayer(id);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(id).getName();
        // Falls back to the stored offline name, then to the first eight characters of the UUID
        // string, the first hyphen-separated group.
        return name != null ? name : id.toString().substring(0, 8);
    }
}
