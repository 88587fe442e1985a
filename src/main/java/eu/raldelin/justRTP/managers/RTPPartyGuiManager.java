/*
 * Shows a six-row chest menu where a player manages their random-teleport party, with every click
 * handed to the party manager. Each button's handler calls one manager method and then refreshes,
 * which redraws whichever screen is current from fresh manager state. The current screen and
 * invite page live on the menu instance, so each opened menu keeps its own position. The invite
 * and settings screens check leadership again on every draw and drop back to the main screen when
 * it no longer holds. The cleanup method closes any of these menus still open.
 */
package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justapi.gui.Button;
import eu.raldelin.justapi.gui.Icon;
import eu.raldelin.justapi.gui.Menu;
import eu.raldelin.justapi.gui.MenuHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The party interface, built as a single Menu. Every party action —
 * creating, inviting, kicking, settings, teleporting — can be done here
 * without a chat command.
 */
public class RTPPartyGuiManager {

    /**
     * Owning plugin, used on every draw to look up the party, locale and air-drop managers rather
     * than keeping them in fields.
     */
    private final JustRTP plugin;

    public RTPPartyGuiManager(JustRTP plugin) {
        this.plugin = plugin;
    }

    /**
     * The enabled check comes first, so a disabled party feature only sends the locale message and
     * no menu is built. Each call builds a new menu that starts on the main screen.
     */
    public void open(Player player) {
        if (!plugin.getPartyManager().isEnabled()) {
            plugin.getLocaleManager().sendMessage(player, "party.disabled");
            return;
        }
        new PartyMenu(player).open();
    }

    /** Close every party menu a player is viewing. */
    public void cleanup() {
        // A party menu is recognised by its top inventory's holder being a MenuHolder whose menu
        // is a PartyMenu, so other menus stay open.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Any Throwable from one player is swallowed so the loop still reaches the remaining
            // online players.
            try {
                if (player.getOpenInventory().getTopInventory().getHolder()
                        instanceof MenuHolder holder
                        && holder.menu() instanceof PartyMenu) {
                    player.closeInventory();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** The party GUI. Several screens (main / invite / settings) are swapped in place. */
    private final class PartyMenu extends Menu {

        /**
         * Fourteen slots, the middle seven columns of the second and third rows of the 9-wide grid
         * (slot 10 is row 1, column 1, counting from zero). Members past the fourteenth get no
         * head.
         */
        private static final int[] HEAD_SLOTS = {10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25};
        /**
         * Candidate heads fill slots 0–44, the first five rows. The sixth row (45–53) is left for
         * navigation buttons.
         */
        private static final int INVITE_AREA = 45;

        private enum Screen { MAIN, INVITE, SETTINGS }

        /**
         * Kept across refreshes, so a refresh redraws the same screen until show or a leadership
         * check changes it.
         */
        private Screen screen = Screen.MAIN;
        /**
         * Zero-based page of the invite list. It is reset when the invite screen is opened and
         * clamped on every draw.
         */
        private int invitePage;

        PartyMenu(Player viewer) {
            super(plugin, viewer, "<gradient:#20B2AA:#7FFFD4>JustRTP Party</gradient>", 6);
            // Periodic redraws let cooldowns, online status and invites change on screen without a
            // click.
            autoRefresh(40L);
        }

        @Override
        protected void redraw() {
            // Exactly one screen is drawn. fillEmpty runs afterwards so it only covers slots the
            // screen left unset.
            switch (screen) {
                case MAIN -> drawMain();
                case INVITE -> drawInvite();
                case SETTINGS -> drawSettings();
                default -> {
                }
            }
            fillEmpty();
        }

        /**
         * Switching screens is just this field change plus a redraw through refresh.
         */
        private void show(Screen next) {
            this.screen = next;
            refresh();
        }

        // MAIN

        private void drawMain() {
            RTPPartyManager pm = plugin.getPartyManager();
            RTPPartyManager.Party party = pm.getParty(viewer.getUniqueId());

            // Without a party the viewer only sees the intro icon, the create button and, when an
            // invite is pending, accept and deny.
            if (party == null) {
                set(4, Icon.of(Material.NETHER_STAR)
                        .name("<gradient:#20B2AA:#7FFFD4>Party RTP</gradient>")
                        .lore(List.of("<gray>Teleport together with your friends.",
                                "<gray>One shared landing spot, a spread,",
                                "<gray>or everyone on their own.")));

                set(22, Button.of(Icon.of(Material.BEACON)
                        .name("<green>Create a party")
                        .lore(List.of("<gray>You become the party leader.", "",
                                "<yellow>Click <dark_gray>» <gray>create")), c -> {
                    // After createParty the viewer has a party, so the refresh draws the member
                    // view instead of this one.
                    pm.createParty(viewer);
                    refresh();
                }));

                // The inviter name is read once and shared by both the accept and deny buttons.
                if (pm.hasPendingInvite(viewer.getUniqueId())) {
                    String inviter = pm.inviterNameOf(viewer.getUniqueId());
                    set(39, Button.of(Icon.of(Material.LIME_DYE)
                            .name("<green>Accept invite")
                            .lore(List.of("<gray>From: <aqua>" + inviter, "",
                                    "<yellow>Click <dark_gray>» <gray>join the party")), c -> {
                        pm.accept(viewer);
                        refresh();
                    }).sound("confirm"));
                    set(41, Button.of(Icon.of(Material.RED_DYE)
                            .name("<red>Deny invite")
                            .lore(List.of("<gray>From: <aqua>" + inviter)), c -> {
                        pm.deny(viewer);
                        refresh();
                    }).sound("cancel"));
                }
                return;
            }

            // Leadership decides the bottom row. A leader gets teleport, invite, settings and
            // disband, and any other member gets only Leave in slot 45.
            boolean leader = party.isLeader(viewer.getUniqueId());
            set(4, Icon.of(Material.NETHER_STAR)
                    .name("<gradient:#20B2AA:#7FFFD4>Party</gradient> <dark_gray>(<aqua>"
                            + party.size() + "<dark_gray>/<aqua>" + pm.getMaxSize() + "<dark_gray>)")
                    .lore(List.of(
                            "<gray>Landing: <aqua>" + party.getMode().displayName(),
                            "<gray>Air drop: " + (party.isAirDrop() ? "<green>on" : "<gray>off"),
                            party.getMode() == RTPPartyManager.TeleportMode.TOGETHER
                                    ? "<gray>Spread: <aqua>" + party.getSpreadDistance() + " blocks"
                                    : "<dark_gray>Spread applies to Together mode")));

            // Member heads — clickable by the leader to kick.
            List<UUID> members = party.getMembers();
            // Both bounds apply. For example, a party of 16 shows only its first 14 members.
            for (int i = 0; i < HEAD_SLOTS.length && i < members.size(); i++) {
                UUID memberId = members.get(i);
                boolean isLeaderHead = party.isLeader(memberId);
                boolean self = memberId.equals(viewer.getUniqueId());
                Player online = Bukkit.getPlayer(memberId);

                List<String> lore = new ArrayList<>();
                lore.add(isLeaderHead ? "<gold>★ Party leader" : "<gray>Member");
                lore.add(online != null ? "<green>Online <dark_gray>(" + online.getWorld().getName() + ")"
                        : "<red>Offline");

                Icon head = Icon.of(Material.PLAYER_HEAD)
                        .name((isLeaderHead ? "<gold>" : "<aqua>") + nameOf(memberId))
                        .skullOwner(Bukkit.getOfflinePlayer(memberId));

                // Only the leader gets kick buttons, and never on their own head.
                if (leader && !self) {
                    lore.add("");
                    lore.add("<yellow>Click <dark_gray>» <red>kick from party");
                    UUID target = memberId;
                    set(HEAD_SLOTS[i], Button.of(head.lore(lore), c -> {
                        pm.kick(viewer, target);
                        refresh();
                    }));
                } else {
                    set(HEAD_SLOTS[i], head.lore(lore));
                }
            }

            if (leader) {
                // The cooldown only changes the lore text. The button stays clickable, and the
                // click goes straight to teleportParty.
                long cooldown = pm.cooldownRemaining(viewer.getUniqueId());
                List<String> tpLore = new ArrayList<>();
                tpLore.add("<gray>Teleports the whole party in");
                tpLore.add("<gray>your current world: <aqua>" + viewer.getWorld().getName());
                tpLore.add("");
                tpLore.add(cooldown > 0 ? "<red>Cooldown: " + cooldown + "s"
                        : "<yellow>Click <dark_gray>» <green>teleport now");
                set(49, Button.of(Icon.of(Material.ENDER_PEARL)
                        .name("<gradient:#20B2AA:#7FFFD4>Teleport party</gradient>")
                        .lore(tpLore).glow(true), c -> {
                    pm.teleportParty(viewer);
                    refresh();
                }).sound("confirm"));

                set(48, Button.of(Icon.of(Material.PLAYER_HEAD)
                        .name("<green>Invite players")
                        .lore(List.of("<gray>Browse online players and",
                                "<gray>invite them with one click.")), c -> {
                    // Every entry to the invite screen starts on the first page.
                    invitePage = 0;
                    show(Screen.INVITE);
                }));

                set(50, Button.of(Icon.of(Material.COMPARATOR)
                        .name("<aqua>Party settings")
                        .lore(List.of("<gray>Landing mode, air drop, spread.")), c -> show(Screen.SETTINGS)));

                set(45, Button.of(Icon.of(Material.BARRIER)
                        .name("<red>Disband party")
                        .lore(List.of("<gray>Removes everyone from the party.")), c -> {
                    pm.disband(viewer);
                    refresh();
                }).sound("cancel"));
            } else {
                set(45, Button.of(Icon.of(Material.BARRIER).name("<red>Leave party"), c -> {
                    pm.leave(viewer);
                    refresh();
                }).sound("cancel"));
            }
        }

        // INVITE

        private void drawInvite() {
            RTPPartyManager pm = plugin.getPartyManager();
            RTPPartyManager.Party party = pm.getParty(viewer.getUniqueId());
            // The viewer may have lost the party or the leadership while the menu was open. The
            // screen is then set back to MAIN so later refreshes stay there, and the main view is
            // drawn in this pass.
            if (party == null || !party.isLeader(viewer.getUniqueId())) {
                screen = Screen.MAIN;
                drawMain();
                return;
            }

            List<Player> candidates = new ArrayList<>();
            // Candidates are online players other than the viewer who belong to no party. Players
            // with a pending invite stay in the list but get no click action.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getUniqueId().equals(viewer.getUniqueId())) {
                    continue;
                }
                if (pm.getParty(online.getUniqueId()) != null) {
                    continue;
                }
                candidates.add(online);
            }

            // Ceiling division with at least one page. For example, 0 candidates give 1 page, 45
            // give 1 and 46 give 2.
            int pages = Math.max(1, (candidates.size() + INVITE_AREA - 1) / INVITE_AREA);
            // Clamps when the list shrinks. If the viewer is on page index 1 and candidates drop
            // to 30, pages becomes 1 and invitePage becomes 0.
            invitePage = Math.min(invitePage, pages - 1);
            // Offset into the candidate list, so page index 1 starts at candidate 45 while still
            // drawing into slots 0–44.
            int start = invitePage * INVITE_AREA;

            for (int i = 0; i < INVITE_AREA && start + i < candidates.size(); i++) {
                Player candidate = candidates.get(start + i);
                // Checks whether the manager records any pending invite for that player, whoever
                // it came from.
                boolean invited = pm.hasPendingInvite(candidate.getUniqueId());

                Icon head = Icon.of(Material.PLAYER_HEAD)
                        .name((invited ? "<yellow>" : "<aqua>") + candidate.getName())
                        .skullOwner(candidate)
                        .lore(List.of("<gray>World: <aqua>" + candidate.getWorld().getName(), "",
                                invited ? "<yellow>Invite pending..."
                                        : "<yellow>Click <dark_gray>» <green>invite to the party"));
                if (invited) {
                    set(i, head);
                } else {
                    UUID target = candidate.getUniqueId();
                    set(i, Button.of(head, c -> {
                        // The target is looked up by UUID at click time, not from the Player
                        // captured when the screen was drawn.
                        pm.invite(viewer, Bukkit.getPlayer(target));
                        refresh();
                    }));
                }
            }

            if (candidates.isEmpty()) {
                set(22, Icon.of(Material.PAPER).name("<gray>Nobody to invite")
                        .lore(List.of("<gray>No other players are online",
                                "<gray>outside a party right now.")));
            }

            // The previous button appears only after the first page and the next button only
            // before the last, so each page index stays within 0 to pages − 1.
            if (invitePage > 0) {
                set(45, Button.of(Icon.of(Material.ARROW).name("<yellow>« Previous page"), c -> {
                    invitePage--;
                    refresh();
                }).sound("page"));
            }
            set(49, Button.of(Icon.of(Material.ARROW).name("<yellow>Back"), c -> show(Screen.MAIN)));
            if (invitePage < pages - 1) {
                set(53, Button.of(Icon.of(Material.ARROW).name("<yellow>Next page »"), c -> {
                    invitePage++;
                    refresh();
                }).sound("page"));
            }
        }

        // SETTINGS

        private void drawSettings() {
            RTPPartyManager pm = plugin.getPartyManager();
            RTPPartyManager.Party party = pm.getParty(viewer.getUniqueId());
            // Same leadership guard as the invite screen.
            if (party == null || !party.isLeader(viewer.getUniqueId())) {
                screen = Screen.MAIN;
                drawMain();
                return;
            }

            AirRTPManager air = plugin.getAirRTPManager();
            // The air drop button only appears when the air manager exists and is enabled. The
            // remaining two buttons then move from slots 21 and 23 to 20 and 24, so the row stays
            // centred around slot 22.
            boolean airAvailable = air != null && air.isEnabled();

            set(4, Icon.of(Material.COMPARATOR)
                    .name("<gradient:#20B2AA:#7FFFD4>Party settings</gradient>")
                    .lore(List.of("<gray>How your party lands. Only the",
                            "<gray>leader sees and changes these.")));

            RTPPartyManager.TeleportMode mode = party.getMode();
            List<String> modeLore = new ArrayList<>();
            // Every mode is listed, with an arrow marking the current one, so the lore shows what
            // the next click will cycle to.
            for (RTPPartyManager.TeleportMode m : RTPPartyManager.TeleportMode.values()) {
                modeLore.add((m == mode ? "<aqua>▶ " : "<dark_gray>  ")
                        + m.displayName() + " <gray>- " + m.description());
            }
            modeLore.add("");
            modeLore.add("<yellow>Click <dark_gray>» <gray>next mode");
            set(airAvailable ? 20 : 21, Button.of(Icon.of(Material.COMPASS)
                    .name("<aqua>Landing mode: <white>" + mode.displayName())
                    .lore(modeLore).glow(true), c -> {
                // The order modes cycle in is decided by the party manager.
                pm.cycleMode(viewer);
                refresh();
            }));

            if (airAvailable) {
                set(22, Button.of(Icon.of(Material.ELYTRA)
                        .name("<aqua>Air drop: " + (party.isAirDrop() ? "<green>on" : "<gray>off"))
                        .lore(List.of("<gray>The whole party drops from the sky",
                                "<gray>under parachutes and glides down.", "",
                                "<yellow>Click <dark_gray>» <gray>toggle"))
                        .glow(party.isAirDrop()), c -> {
                    pm.toggleAir(viewer);
                    refresh();
                }));
            }

            set(airAvailable ? 24 : 23, Button.of(Icon.of(Material.SUNFLOWER)
                    .name("<aqua>Spread: <white>" + party.getSpreadDistance() + " blocks")
                    .lore(List.of("<gray>Distance between members in", "<gray>Together mode.", "",
                            "<yellow>Left click <dark_gray>» <gray>+2 blocks",
                            "<yellow>Right click <dark_gray>» <gray>-2 blocks")), c -> {
                // A right click sends −2 and any other click sends +2. Limits on the spread are
                // left to adjustSpread.
                pm.adjustSpread(viewer, c.isRightClick() ? -2 : 2);
                refresh();
            }));

            set(40, Button.of(Icon.of(Material.ARROW).name("<yellow>Back"), c -> show(Screen.MAIN)));
        }

        /**
         * Falls back from the online name to the server's stored offline name, then to the first
         * eight characters of the UUID string (its first hex group) when no name is known.
         */
        private String nameOf(UUID id) {
            Player online = Bukkit.getPlayer(id);
            if (online != null) {
                return online.getName();
            }
            String name = Bukkit.getOfflinePlayer(id).getName();
            return name != null ? name : id.toString().substring(0, 8);
        }
    }
}
