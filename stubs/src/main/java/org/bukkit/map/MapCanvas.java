// Stand-in for Bukkit's MapCanvas API (called members only): a 128x128 picture.
package org.bukkit.map;

import java.awt.Color;

public interface MapCanvas {
    MapView getMapView();
    void setPixelColor(int x, int y, Color color);
    Color getPixelColor(int x, int y);
}
