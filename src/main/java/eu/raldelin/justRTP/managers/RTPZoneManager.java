/*
 * Keeps every zone of zones.yml in a map keyed by zone id, which load rebuilds from the file's
 * "zones" section and which the constructor fills once. Lookups read only the map. saveZone
 * updates the map first and then rewrites that one zone's section before writing the whole file.
 */
package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.RTPZone;
import eu.raldelin.justRTP.utils.YamlFile;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;

/** The zones of zones.yml, loaded on enable and reload and saved one zone at a time. */
public class RTPZoneManager {

    private final YamlFile file;
    private final Map<String, RTPZone> zones = new ConcurrentHashMap<>();

    public RTPZoneManager(JustRTP plugin) {
        this.file = new YamlFile(plugin, "zones.yml");
        load();
    }

    public void load() {
        file.reload();
        // The map is emptied before reading, so a zone removed from the file is gone after a
        // reload.
        zones.clear();
        ConfigurationSection section = file.get().getConfigurationSection("zones");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            ConfigurationSection zone = section.getConfigurationSection(id);
            if (zone != null) zones.put(id, RTPZone.load(zone));
        }
    }

    public Collection<RTPZone> getAllZones() {
        // This is a read-only view over the live map, so it shows zones added or reloaded after
        // the call.
        return Collections.unmodifiableCollection(zones.values());
    }

    public RTPZone getZone(String id) {
        // A ConcurrentHashMap throws on a null key, so a null id returns null here instead.
        return id == null ? null : zones.get(id);
    }

    /** Stores the zone (new or changed) and writes it to zones.yml. */
    public synchronized void saveZone(RTPZone zone) {
        zones.put(zone.getId(), zone);
        String path = "zones." + zone.getId();
        // Clearing the path first drops keys the old section had that save no longer writes, such
        // as hologram keys once the zone has no hologram.
        file.get().set(path, null);
        zone.save(file.get().createSection(path));
        file.save();
    }
}
