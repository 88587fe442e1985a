/*
 * Drives /rtpzone and the zone menu through server.run script lines such as join, tp, click, wait,
 * inv and status, then checks the rendered inventory text, zones.yml on disk and RTPZoneManager
 * state. Before each test, zones.yml is emptied and the world radii are set to 100 and 5000
 * through config, which saves and reloads the plugin so that both changes are read again. The
 * tests cover the empty menu, creating a zone at the player's position, right click toggling air
 * drop, left click teleporting, a Back button when the menu is opened from another menu, 45 zones
 * per page, refused ids, and losing the permission while the menu is open.
 */
package eu.raldelin.justRTP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import eu.raldelin.justRTP.managers.RTPZoneManager;
import eu.raldelin.justapi.gui.Menu;
import eu.raldelin.justapi.gui.MenuHolder;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /rtpzone setup and the zone menu (list, paging, teleport, air drop, Back, grants). */
class RTPZoneTest extends PluginTest {

    /** Each test starts with no zones and the default world radii. */
    @BeforeEach
    void noZones() throws IOException {
        // The file is replaced by an empty zones map. The reload inside config below makes the
        // manager read it, so zones made by earlier tests in this class are gone.
        Files.writeString(new File(plugin.getDataFolder(), "zones.yml").toPath(), "zones: {}\n");
        // config saves and calls plugin.reload(). Setup copies these world radii into each new
        // zone, which is why the lore shows 100 - 5000.
        config("custom_worlds.world.min_radius", 100, "custom_worlds.world.max_radius", 5000);
    }

    /**
     * Returns the Menu behind the player's top inventory; the cast throws if that inventory's
     * holder is not a MenuHolder.
     */
    private static Object openMenu(StandInPlayer player) {
        return ((MenuHolder) player.getOpenInventory().getTopInventory().getHolder()).menu();
    }

    /**
     * Reads zones.yml from disk on each call, so assertions see what was saved and not only what
     * the manager holds in memory.
     */
    private static YamlConfiguration zonesYml() {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "zones.yml"));
    }

    @Test
    void setupListTeleportToggleAirDropAndBack() {
        // Alex joins with true. In the permission test, Steve joins with false and is refused
        // /rtpzone.
        server.join("Alex", true);
        server.run("Alex /rtpzone");
        // The inventory is read only after one tick, as with every menu open in these tests.
        server.run("wait 1");
        // With no zones, a single BARRIER placeholder at slot 22 points to setup.
        assertTrue(server.run("inv Alex").contains("22: BARRIER No RTP zones yet | Create one with /rtpzone setup"));
        server.run("close Alex");

        // Alex moves before setup, so the zone is created at this spot; status is captured here to
        // compare against after the zone teleport.
        server.run("tp Alex 40 90 -30");
        String landed = server.run("status Alex");
        assertTrue(server.run("Alex /rtpzone setup spawnzone").contains("Zone spawnzone created at your position."));
        server.run("Alex /rtpzone");
        server.run("wait 1");
        // Lore of a fresh zone: the current world as its only target, a 300s interval, the radii
        // from noZones, ROUND shape and air drop off.
        assertTrue(server.run("inv Alex").contains("0: ENDER_PEARL spawnzone | World: world | Targets: world | "
                + "Interval: 300s | Radius: 100 - 5000 | Shape: ROUND | Air drop: off"));

        // A right click toggles air drop instead of teleporting; the icon turns from ENDER_PEARL
        // to ELYTRA and zones.yml already holds true.
        assertTrue(server.run("click Alex 0 right").contains("Air drop for zone spawnzone is now enabled."));
        server.run("wait 1");
        assertTrue(server.run("inv Alex").contains("0: ELYTRA spawnzone"));
        assertTrue(zonesYml().getBoolean("zones.spawnzone.air_drop"));

        // Alex moves away first, so that the left click's teleport back is visible in the status
        // comparison two ticks later, after the menu has closed.
        server.run("tp Alex 300 90 300");
        server.run("click Alex 0");
        server.run("wait 2");
        assertNull(server.player("Alex").openMenu());
        assertEquals(landed.lines().findFirst().get(), server.run("status Alex").lines().findFirst().get());

        // Opened from another menu, the bottom button reads Back and returns there.
        StandInPlayer alex = server.player("Alex");
        // /rtp performance opens a menu that serves as the parent; opening the zone menu with it
        // puts a Back arrow at slot 49.
        server.run("Alex /rtp performance");
        server.run("wait 1");
        Menu parent = (Menu) openMenu(alex);
        plugin.getZoneGuiManager().open(alex, parent);
        server.run("wait 1");
        assertTrue(server.run("inv Alex").contains("49: ARROW « Back"));
        server.run("click Alex 49");
        server.run("wait 1");
        // assertSame requires Back to reopen the exact parent Menu instance, not a rebuilt copy.
        assertSame(parent, openMenu(alex));

        // A restart makes the manager anew from zones.yml, as onEnable does.
        assertTrue(new RTPZoneManager(plugin).getZone("spawnzone").isAirDrop(), "air drop kept across a restart");
    }

    @Test
    void pagesFortyFiveZonesAPage() {
        server.join("Pager", true);
        // %02d gives ids p00 to p44; the assertions expect them at slots 0 to 44 in that order.
        for (int i = 0; i < 45; i++) server.run(String.format("Pager /rtpzone setup p%02d", i));
        server.run("Pager /rtpzone");
        server.run("wait 1");
        String first = server.run("inv Pager");
        // Exactly 45 zones fill slots 0 to 44, so slot 53 stays a filler pane instead of a Next
        // arrow.
        assertTrue(first.contains("44: ENDER_PEARL p44") && first.contains("53: BLACK_STAINED_GLASS_PANE"),
                "exactly 45 zones: one page, no Next");

        // A 46th zone spills onto page two: Next appears at 53, page two holds only p45 at slot 0,
        // Previous sits at 45, and slot 53 becomes filler.
        server.run("Pager /rtpzone setup p45");
        server.run("Pager /rtpzone");
        server.run("wait 1");
        assertTrue(server.run("inv Pager").contains("53: ARROW Next page"));
        server.run("click Pager 53");
        server.run("wait 1");
        String second = server.run("inv Pager");
        assertTrue(second.contains("0: ENDER_PEARL p45") && !second.contains("1: ENDER_PEARL"));
        assertTrue(second.contains("45: ARROW Previous page") && second.contains("53: BLACK_STAINED_GLASS_PANE"));
        // Previous returns to page one, where slot 45 is a filler pane again.
        server.run("click Pager 45");
        server.run("wait 1");
        String back = server.run("inv Pager");
        assertTrue(back.contains("0: ENDER_PEARL p00") && back.contains("45: BLACK_STAINED_GLASS_PANE"));
    }

    @Test
    void setupSavesTheWorldRadiiAndRefusesDuplicates() {
        // Radii that differ from the noZones values show that setup reads the current world
        // settings.
        config("custom_worlds.world.min_radius", 250, "custom_worlds.world.max_radius", 900);
        server.join("Maker", true);
        server.run("Maker /rtpzone setup north");
        server.run("Maker /rtpzone setup south");
        // A second north is refused with a message; a missing id and an id containing a dot both
        // get the usage line.
        assertTrue(server.run("Maker /rtpzone setup north").contains("A zone named north already exists."));
        assertTrue(server.run("Maker /rtpzone setup").contains("Usage: /rtpzone setup <id>"));
        assertTrue(server.run("Maker /rtpzone setup spawn.north").contains("Usage: /rtpzone setup <id>"),
                "a dot would nest the id in zones.yml");

        // saveZone writes only south, so north's air_drop must still read false on disk.
        plugin.getRtpZoneManager().getZone("south").setAirDrop(true);
        plugin.getRtpZoneManager().saveZone(plugin.getRtpZoneManager().getZone("south"));
        YamlConfiguration yml = zonesYml();
        assertEquals(250, yml.getInt("zones.north.min_radius"));
        assertEquals(900, yml.getInt("zones.north.max_radius"));
        assertFalse(yml.getBoolean("zones.north.air_drop"), "saving one zone leaves the others as they were");
        assertTrue(yml.getBoolean("zones.south.air_drop"));

        // After reload both zones come back from zones.yml. North's centre X equals the spawn X
        // because Maker joined at spawn and never moved.
        plugin.reload();
        assertEquals(2, plugin.getRtpZoneManager().getAllZones().size());
        assertEquals(900, plugin.getRtpZoneManager().getZone("north").getMaxRadius());
        assertEquals(server.world().getSpawnLocation().getX(),
                plugin.getRtpZoneManager().getZone("north").getCenterLocation().getX());
    }

    @Test
    void anyOneGrantOpensAndLosingItClosesTheMenu() {
        // Steve joins with false and no grants, so both the menu and setup are refused and no zone
        // is created.
        StandInPlayer steve = server.join("Steve", false);
        assertTrue(server.run("Steve /rtpzone").contains("You do not have permission to do that."));
        assertTrue(server.run("Steve /rtpzone setup mine").contains("You do not have permission to do that."));
        assertNull(plugin.getRtpZoneManager().getZone("mine"));

        // justrtp.command.dashboard alone is enough here for both setup and the menu.
        steve.setPermission("justrtp.command.dashboard", true);
        server.run("Steve /rtpzone setup mine");
        server.run("Steve /rtpzone");
        server.run("wait 1");
        assertTrue(server.run("inv Steve").contains("ENDER_PEARL mine"));

        // The grant is removed while the menu is open. The next right click must not toggle air
        // drop, the menu must close, and the zone keeps air drop off.
        steve.setPermission("justrtp.command.dashboard", false);
        String click = server.run("click Steve 0 right");
        assertFalse(click.contains("Air drop for zone"));
        assertNull(steve.openMenu());
        assertFalse(plugin.getRtpZoneManager().getZone("mine").isAirDrop());
    }
}
