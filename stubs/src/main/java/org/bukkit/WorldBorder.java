// Stand-in for Bukkit's WorldBorder API (called members only).
package org.bukkit;

public interface WorldBorder {
    Location getCenter();
    void setCenter(double x, double z);
    double getSize();
    void setSize(double size);
    boolean isInside(Location location);
}
