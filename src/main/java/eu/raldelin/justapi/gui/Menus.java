package eu.raldelin.justapi.gui;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Central registration of the shared menu event listener.
 */
public final class Menus {

    /**
     * Not synchronized; expected to be called from plugin enable.
     */
    private static boolean installed;

    private Menus() {
    }

    /** Register the menu listener on the first call; later calls do nothing. */
    public static void install(JavaPlugin plugin) {
        if (installed) return;
        installed = true;
        // One listener serves every menu from every plugin, tied to the lifecycle of the plugin
        // passed on the first call.
        Bukkit.getPluginManager().registerEvents(new MenuListener(), plugin);
    }
}
