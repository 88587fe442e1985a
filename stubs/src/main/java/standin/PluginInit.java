// Stand-in server's hand-over to JavaPlugin's constructor: name, version, data folder, jar and logger of the plugin being made.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public record PluginInit(PluginMeta meta, File dataFolder, File jarFile, Logger logger, Map<String, Object> descriptor) {
    private static final ThreadLocal<PluginInit> PENDING = new ThreadLocal<>();

    static void offer(PluginInit init) { PENDING.set(init); }

    /** The init offered to the plugin constructor running on this thread, or null. */
    public static PluginInit take() {
        PluginInit i = PENDING.get();
        PENDING.remove();
        return i;
    }

    /** For a plugin constructed outside the server: named after its class, data folder plugins/<name>. */
    public static PluginInit standalone(Class<?> type) {
        String name = type.getSimpleName();
        return new PluginInit(meta(name, "0", type.getName(), "", List.of()), new File("plugins", name), null, Out.logger(name), Map.of());
    }

    static PluginMeta meta(String name, String version, String main, String description, List<String> authors) {
        return new PluginMeta() {
            @Override public String getName() { return name; }
            @Override public String getVersion() { return version; }
            @Override public String getMainClass() { return main; }
            @Override public String getDescription() { return description; }
            @Override public List<String> getAuthors() { return authors; }
        };
    }
}
