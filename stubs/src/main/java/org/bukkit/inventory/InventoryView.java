// Stand-in for Bukkit's InventoryView API (called members only).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    /** Plain-text title. */
    String getTitle();
    Component title();
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
    int countSlots();
    void close();
}
