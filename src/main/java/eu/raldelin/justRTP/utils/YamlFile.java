/*
 * Keeps one YAML file from the plugin's data folder as a FileConfiguration. get returns it, reload
 * replaces it from disk, and save writes it back.
 */
package eu.raldelin.justRTP.utils;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file in the plugin's data folder (api.yml, messages.yml, zones.yml), written from the
 * bundled default on first run.
 */
public class YamlFile {

    private final JavaPlugin plugin;
    private final File file;
    private FileConfiguration config;

    public YamlFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), name);
        // The bundled copy is written only when the file is missing and the jar has a resource of
        // that name. Passing false means an existing file is never overwritten.
        if (!file.exists() && plugin.getResource(name) != null) {
            plugin.saveResource(name, false);
        }
        reload();
    }

    public void reload() {
        // Bukkit yields an empty configuration when the file is absent or unreadable, so get
        // returns a usable object.
        config = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration get() {
        return config;
    }

    public void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory changes stay in place.
            plugin.getLogger().warning("Could not save " + file.getName() + ": " + e.getMessage());
        }
    }
}
