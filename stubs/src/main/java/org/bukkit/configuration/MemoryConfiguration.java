// Stand-in for Bukkit's MemoryConfiguration (called members only).
package org.bukkit.configuration;

import java.util.Map;

public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;
    private final ConfigurationOptions options = new ConfigurationOptions();

    public MemoryConfiguration() { super(); }

    @Override public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override public void addDefaults(Map<String, Object> values) { values.forEach(this::addDefault); }
    /**
     * Null is accepted here and clears the defaults, unlike Bukkit, which rejects a null argument.
     */
    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    @Override public Configuration getDefaults() { return defaults; }
    @Override public ConfigurationOptions options() { return options; }
}
