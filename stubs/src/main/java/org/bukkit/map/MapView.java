// Stand-in for Bukkit's MapView API (called members only); implemented by standin.StandInMapView.
package org.bukkit.map;

import java.util.List;
import org.bukkit.World;

public interface MapView {
    int getId();
    World getWorld();
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
}
