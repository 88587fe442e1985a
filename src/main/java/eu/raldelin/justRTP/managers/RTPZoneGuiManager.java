/*
 * Builds a paged six-row menu that lists every RTP zone sorted by id and lets a permitted player
 * teleport to a zone's center or flip its air-drop flag. open checks canManage, then builds a
 * ZoneMenu and opens it either alone or from a parent menu. Each redraw reads the zone list again
 * from the zone manager, and each button holds only a zone id, so clicks look the zone up again.
 * Every click handler checks permission again through denied before it acts.
 */
package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.RTPZone;
import eu.raldelin.justapi.gui.Button;
import eu.raldelin.justapi.gui.Icon;
import eu.raldelin.justapi.gui.Menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Menu-driven zone management, backed by {@link eu.raldelin.justapi.gui.Menu}.
 *
 * <p>Gated on any of the zone-related grants
 * (<code>justrtp.admin.zone</code>, <code>justrtp.admin</code> or
 * <code>justrtp.command.dashboard</code>). Left-click a zone to teleport to its
 * center; right-click toggles its air-drop option; the bottom button goes back
 * to the parent menu when one exists, otherwise it closes the menu.
 */
public class RTPZoneGuiManager {

    private final JustRTP plugin;

    public RTPZoneGuiManager(JustRTP plugin) {
        this.plugin = plugin;
    }

    /**
     * Any one of the three grants is enough; open checks it, and denied checks it again on each
     * click.
     */
    public boolean canManage(Player player) {
        return player.hasPermission("justrtp.admin.zone")
                || player.hasPermission("justrtp.admin")
                || player.hasPermission("justrtp.command.dashboard");
    }

    /** Opens the zone menu as a root. */
    public void open(Player player) {
        open(player, null);
    }

    /** Opens the zone menu; close pops back to {@code parent} when non-null. */
    public void open(Player player, Menu parent) {
        if (!canManage(player)) {
            plugin.getLocaleManager().sendMessage(player, "command.no_permission");
            return;
        }
        // The boolean only picks the Back or Close look of slot 49; the parent itself goes to
        // openFrom.
        ZoneMenu menu = new ZoneMenu(player, parent != null);
        if (parent != null) {
            menu.openFrom(parent);
        } else {
            menu.open();
        }
    }

    private final class ZoneMenu extends Menu {

        /**
         * A six-row menu has 54 slots; the top five rows (0-44) hold zones and slots 45-53 form
         * the control bar.
         */
        private static final int PER_PAGE = 45;

        private final boolean child;
        /**
         * Zero-based, and kept only by this instance; each open call builds a new menu that starts
         * at page 0.
         */
        private int page;

        ZoneMenu(Player viewer, boolean child) {
            super(plugin, viewer, "<gradient:#20B2AA:#7FFFD4>RTP Zones</gradient>", 6);
            this.child = child;
        }

        @Override
        protected void redraw() {
            // The glass fills the control bar first, so the arrows and the back button set later
            // overwrite their slots.
            Icon pane = Icon.of(Material.BLACK_STAINED_GLASS_PANE).name(" ");
            for (int i = 45; i < 54; i++) {
                set(i, pane);
            }

            List<RTPZone> zones = new ArrayList<>(plugin.getRtpZoneManager().getAllZones());
            // A fixed case-insensitive order makes a page index map to the same zones across
            // redraws.
            zones.sort(Comparator.comparing(RTPZone::getId, String.CASE_INSENSITIVE_ORDER));

            // Example: page 1 gives from = 45, so with 100 zones indices 45-89 fill slots 0-44.
            int from = page * PER_PAGE;
            int slot = 0;
            for (int i = from; i < zones.size() && slot < PER_PAGE; i++) {
                RTPZone zone = zones.get(i);
                // Only the id is captured, so a click resolves the zone as it is at click time.
                String zoneId = zone.getId();
                set(slot++, Button.of(zoneIcon(zone), ctx -> onZoneClick(zoneId, ctx.isRightClick())));
            }

            // Slot 22 sits in the middle of the five zone rows.
            if (zones.isEmpty()) {
                set(22, Icon.of(Material.BARRIER)
                        .name("<red>No RTP zones yet")
                        .lore(List.of("<gray>Create one with <white>/rtpzone setup")));
            }

            if (page > 0) {
                set(45, Button.of(Icon.of(Material.ARROW).name("<yellow>Previous page"), ctx -> {
                    if (denied()) {
                        return;
                    }
                    // Keeps page at zero or above.
                    if (page > 0) {
                        page--;
                    }
                    refresh();
                }).sound("page"));
            }
            set(49, Button.of(Icon.of(child ? Material.ARROW : Material.BARRIER)
                            .name(child ? "<yellow>« Back" : "<red>Close"),
                    ctx -> back()).sound("cancel"));
            // Example: with exactly 45 zones on page 0, 45 < 45 is false, so no Next button; 46
            // zones show it.
            if (from + PER_PAGE < zones.size()) {
                set(53, Button.of(Icon.of(Material.ARROW).name("<yellow>Next page"), ctx -> {
                    if (denied()) {
                        return;
                    }
                    page++;
                    refresh();
                }).sound("page"));
            }
        }

        private Icon zoneIcon(RTPZone zone) {
            List<String> lore = new ArrayList<>();
            lore.add("<gray>World: <white>" + zone.getWorldName());
            lore.add("<gray>Targets: <white>" + String.join(", ", zone.getTargets()));
            lore.add("<gray>Interval: <white>" + zone.getInterval() + "s");
            lore.add("<gray>Radius: <white>" + zone.getMinRadius() + " - " + zone.getMaxRadius());
            lore.add("<gray>Shape: <white>" + zone.getShape().name());
            lore.add("<gray>Air drop: " + (zone.isAirDrop()
                    ? "<green><bold>ON</bold>" : "<dark_gray>off"));
            lore.add("");
            lore.add("<yellow>Left-click <dark_gray>» <gray>teleport to zone centre");
            lore.add("<yellow>Right-click <dark_gray>» <gray>toggle air drop");
            Material icon = zone.isAirDrop() ? Material.ELYTRA : Material.ENDER_PEARL;
            return Icon.of(icon)
                    .name("<gradient:#20B2AA:#7FFFD4>" + zone.getId() + "</gradient>")
                    .lore(lore)
                    .glow(true);
        }

        private void onZoneClick(String zoneId, boolean rightClick) {
            if (denied()) {
                return;
            }
            RTPZone zone = plugin.getRtpZoneManager().getZone(zoneId);
            // The zone was removed after drawing, so a redraw drops its stale button.
            if (zone == null) {
                refresh();
                return;
            }
            if (rightClick) {
                zone.setAirDrop(!zone.isAirDrop());
                // Saves right after the toggle; the message then reports the new state.
                plugin.getRtpZoneManager().saveZone(zone);
                plugin.getLocaleManager().sendMessage(viewer, "zone.air_drop_toggled",
                        Placeholder.unparsed("zone", zone.getId()),
                        Placeholder.unparsed("state", zone.isAirDrop() ? "enabled" : "disabled"));
                refresh();
            } else {
                Location center = zone.getCenterLocation();
                // With no center location the click does nothing and the menu stays open.
                if (center == null) {
                    return;
                }
                // The inventory closes first, then the teleport is scheduled against the viewer
                // entity through the plugin's Folia scheduler.
                viewer.closeInventory();
                plugin.getFoliaScheduler().runAtEntity(viewer, () -> viewer.teleportAsync(center));
            }
        }

        /**
         * Guards each handler: if the viewer lost the grant while the menu
         * was open, close the session and swallow the click.
         */
        private boolean denied() {
            // Closing here ends the session for a viewer who no longer holds any grant.
            if (!canManage(viewer)) {
                viewer.closeInventory();
                return true;
            }
            return false;
        }
    }
}
