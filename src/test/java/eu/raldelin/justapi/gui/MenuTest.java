/*
 * CounterMenu is a three-row menu that counts clicks and redraws, shows a display icon, a back
 * button and a close button, and asks to be redrawn every 5 ticks. The tests open it, click slots
 * by server command and find the shown menu through the top inventory's MenuHolder, checking that
 * a click acts once, nothing can be taken out, Back and Close reach the right menu and run
 * onClose, and refreshing stops on close.
 */
package eu.raldelin.justapi.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.raldelin.justRTP.PluginTest;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** A menu's buttons act (with their sound), display slots do nothing, nothing can be taken, back/close work. */
class MenuTest extends PluginTest {

    static final class CounterMenu extends Menu {
        int clicks;
        int redraws;
        boolean closed;

        CounterMenu(JavaPlugin plugin, Player viewer) {
            super(plugin, viewer, "<red>Counter", 3);
            // Every 5 ticks; the 11 ticks of the refresh test therefore give two redraws.
            autoRefresh(5);
        }

        @Override
        protected void redraw() {
            redraws++;
            set(0, Button.of(Icon.of(Material.EMERALD).name("<green>Count"), ctx -> clicks++));
            set(1, Icon.of(Material.STONE).name("Display"));
            backButton(2);
            set(3, Design.closeButton());
        }

        @Override
        protected void onClose() {
            closed = true;
        }
    }

    private static Menu openMenu(Player player) {
        // Null when the top inventory belongs to no menu, as after Close.
        return player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder h ? h.menu() : null;
    }

    @Test
    void buttonsActDisplaysDoNothingAndBackAndCloseNavigate() {
        // The library enabled as its own plugin too: Menus.install must not add a second listener.
        server.loadPlugin(MenuTest.class.getResourceAsStream("/paper-plugin.yml"), MenuTest.class.getClassLoader());
        StandInPlayer steve = server.join("Steve", false);
        CounterMenu parent = new CounterMenu(plugin, steve);
        parent.open();
        // Ticks once before checking, so the open has taken effect.
        server.tick(1);
        CounterMenu child = new CounterMenu(plugin, steve);
        // Opening from parent is what gives Back a menu to return to.
        child.openFrom(parent);
        server.tick(1);
        assertSame(child, openMenu(steve));

        server.run("click Steve 0");
        assertEquals(1, child.clicks, "one click runs the action once, however often the listener was installed");
        assertTrue(steve.sounds().contains("minecraft:ui.button.click"));

        server.run("click Steve 1");
        // A shift-click on the button must not move the emerald either.
        server.run("click Steve 0 shift");
        assertEquals(Material.STONE, steve.getOpenInventory().getTopInventory().getItem(1).getType());
        assertFalse(steve.getInventory().contains(Material.STONE), "a display item cannot be taken");
        assertFalse(steve.getInventory().contains(Material.EMERALD), "a button cannot be taken");

        server.run("click Steve 2");
        server.tick(1);
        assertSame(parent, openMenu(steve), "Back returns to the parent menu");
        assertTrue(child.closed);
        int childRedraws = child.redraws;

        server.run("click Steve 3");
        server.tick(1);
        assertNull(openMenu(steve), "Close closes the menu");
        assertTrue(parent.closed);
        int parentRedraws = parent.redraws;
        // Twenty ticks span four refresh periods, so a refresh still scheduled would have changed
        // the counts.
        server.tick(20);
        assertEquals(childRedraws, child.redraws, "auto-refresh stops once the menu closes");
        assertEquals(parentRedraws, parent.redraws);
    }

    @Test
    void autoRefreshRedrawsWhileOpen() {
        StandInPlayer alex = server.join("Alex", false);
        CounterMenu menu = new CounterMenu(plugin, alex);
        menu.open();
        server.tick(1);
        int before = menu.redraws;
        server.tick(11);
        // Eleven ticks hold two full 5-tick periods, hence two redraws.
        assertEquals(before + 2, menu.redraws);
        alex.closeInventory();
    }
}
