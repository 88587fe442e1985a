package eu.raldelin.justRTP.api;

import org.bukkit.entity.Player;

/**
 * Declares an entry in the companion web panel's side menu.
 */
public interface AddonDashboardEntry {

    /** Stable identifier used to wire the menu item to its action. */
    String id();

    /** Shown in the panel's side menu. */
    String displayName();

    /** Icon shown next to the entry. */
    String iconMaterial();

    /** Short one-line description shown under the entry. */
    String description();

    /**
     * Called when the entry is opened for a player.
     *
     * @param player the player opening the entry
     */
    void open(Player player);

    /** @return whether this entry is built in; {@code false} by default. */
    default boolean builtIn() { return false; }
}
