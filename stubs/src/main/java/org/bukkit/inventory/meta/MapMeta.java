// Stand-in for Bukkit's MapMeta API (called members only).
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();
    MapView getMapView();
    void setMapView(MapView map);
    @Override MapMeta clone();
}
