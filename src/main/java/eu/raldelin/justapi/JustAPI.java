package eu.raldelin.justapi;

import eu.raldelin.justapi.gui.Menus;
import eu.raldelin.justapi.scheduler.Schedulers;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point of JustAPI: installs the menu listener on enable and exposes the live
 * instance through {@link #get()}.
 */
public final class JustAPI extends JavaPlugin {

    private static JustAPI instance;

    @Override
    public void onEnable() {
        // Set before anything else runs so get() works during the rest of enabling.
        instance = this;
        // Menus.install ignores repeated calls, so enabling again does not register a second
        // listener.
        Menus.install(this);
        getLogger().info("JustAPI " + getPluginMeta().getVersion()
                + " enabled (Folia scheduling: " + Schedulers.isFolia() + ").");
    }

    @Override
    public void onDisable() {
        // Cleared so get() returns null while disabled.
        instance = null;
    }

    /** @return the live JustAPI plugin instance, or {@code null} when disabled. */
    public static JustAPI get() {
        return instance;
    }
}
