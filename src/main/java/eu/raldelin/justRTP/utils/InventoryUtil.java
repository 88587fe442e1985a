package eu.raldelin.justRTP.utils;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Null-safe {@link InventoryHolder} extraction for open-inventory ownership
 * checks ("is this my menu?").
 *
 * <p>Only inventories without a location are inspected, so block- and
 * entity-backed inventories are never asked for their holder; the
 * {@code getHolder()} call is confined so a single odd inventory never throws
 * out of an event handler.
 */
public final class InventoryUtil {

    private InventoryUtil() {}

    /**
     * {@code true} if the inventory's holder is the given type — always returns
     * {@code false} when the holder is unknown rather than throwing.
     */
    public static boolean isHolder(Inventory inventory, Class<? extends InventoryHolder> type) {
        return holderOf(inventory, type) != null;
    }

    /**
     * The inventory's holder cast to {@code type}, or {@code null} if the
     * inventory is null, has a location, has no holder, or the holder is some
     * other type. Never throws.
     */
    public static <T extends InventoryHolder> T holderOf(Inventory inventory, Class<T> type) {
        // Any inventory with a location is rejected before getHolder() is called, so only
        // location-less inventories such as menus can match.
        if (inventory == null || inventory.getLocation() != null) return null;
        try {
            InventoryHolder holder = inventory.getHolder();
            return type.isInstance(holder) ? type.cast(holder) : null;
        } catch (Throwable ignored) {
            // Defensive: treat any failure to read the holder as "no holder".
            return null;
        }
    }
}
