// Stand-in for Bukkit's JavaPlugin (called members only); the stand-in server fills its fields through standin.PluginInit.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.PluginInit;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private final PluginInit init;
    private boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        // Without a pending PluginInit the plugin falls back to a standalone setup in this stub,
        // while Bukkit's constructor throws unless a plugin class loader loaded the class.
        PluginInit pending = PluginInit.take();
        init = pending != null ? pending : PluginInit.standalone(getClass());
    }

    @Override public String getName() { return init.meta().getName(); }
    @Override public PluginMeta getPluginMeta() { return init.meta(); }
    @Override public File getDataFolder() { return init.dataFolder(); }
    @Override public Logger getLogger() { return init.logger(); }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public final boolean isEnabled() { return enabled; }

    /** Called by the stand-in server: runs onEnable/onDisable on a state change. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    /**
     * The name is looked up exactly as given in this stub. Bukkit lowercases it and, if that finds
     * no command owned by this plugin, also tries the plugin-name-prefixed form before giving
     * null.
     */
    public PluginCommand getCommand(String name) {
        Server s = getServer();
        PluginCommand c = s == null ? null : s.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Cannot read default config.yml", e);
            }
        }
    }

    @Override public void saveConfig() {
        try {
            getConfig().save(new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    @Override public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(getDataFolder(), path);
        try (in) {
            out.getParentFile().mkdirs();
            if (!out.exists() || replace) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** Reads from the plugin's own jar when it was loaded from one, else through its class loader. */
    @Override public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            File jar = init.jarFile();
            if (jar != null) {
                ZipFile zip = new ZipFile(jar);
                ZipEntry entry = zip.getEntry(filename);
                if (entry == null) { zip.close(); return null; }
                return new java.io.FilterInputStream(zip.getInputStream(entry)) {
                    @Override public void close() throws IOException { super.close(); zip.close(); }
                };
            }
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override public String toString() { return init.meta().getDisplayName(); }
}
