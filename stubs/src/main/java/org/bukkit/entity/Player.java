// Stand-in for Bukkit's Player API (called members only); the stand-in server implements it in standin.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isOnline();
    void playSound(Location location, String sound, float volume, float pitch);
    void updateInventory();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    boolean isSprinting();
    void setSprinting(boolean sprinting);
}
