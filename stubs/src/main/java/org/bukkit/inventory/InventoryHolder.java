// Stand-in for Bukkit's InventoryHolder API (called members only).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
