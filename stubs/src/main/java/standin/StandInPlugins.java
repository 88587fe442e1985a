// Stand-in for Bukkit's plugin manager and services manager: plugin loading from descriptors, commands, permission defaults, event dispatch.
package standin;

import com.destroystokyo.paper.event.server.ServerExceptionEvent;
import com.destroystokyo.paper.exception.ServerException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps plugins, event handlers, services, commands and permission defaults in flat lists and
 * maps. load runs onLoad and then enablePlugin at once for each plugin, whereas Bukkit first loads
 * all plugins and enables them later in a separate startup phase.
 */
public class StandInPlugins implements PluginManager, ServicesManager {
    private record Handler(Plugin plugin, Object listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    StandInPlugins(StandInServer server) { this.server = server; }

    /** Creates, loads (onLoad) and enables (onEnable) the plugin a descriptor (plugin.yml / paper-plugin.yml map) names. */
    JavaPlugin load(Map<String, Object> d, ClassLoader loader, File jar) {
        String name = String.valueOf(d.get("name"));
        String version = String.valueOf(d.getOrDefault("version", "0"));
        String main = String.valueOf(d.get("main"));
        if (getPlugin(name) != null) throw new IllegalStateException("A plugin named " + name + " is already loaded");
        List<String> authors = new ArrayList<>();
        if (d.get("author") != null) authors.add(String.valueOf(d.get("author")));
        if (d.get("authors") instanceof List<?> l) for (Object o : l) authors.add(String.valueOf(o));
        PluginInit init = new PluginInit(PluginInit.meta(name, version, main, String.valueOf(d.getOrDefault("description", "")), authors),
                new File(new File(server.rootDir(), "plugins"), name), jar, Out.logger(name), d);
        JavaPlugin plugin;
        try {
            PluginInit.offer(init);
            Class<?> cls = Class.forName(main, true, loader);
            plugin = (JavaPlugin) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create plugin " + name + " (" + main + ")", e);
        } finally {
            PluginInit.take();
        }
        plugins.add(plugin);
        if (d.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                PluginCommand c = new PluginCommand(String.valueOf(e.getKey()), plugin);
                if (e.getValue() instanceof Map<?, ?> m) {
                    if (m.get("description") != null) c.setDescription(String.valueOf(m.get("description")));
                    if (m.get("usage") != null) c.setUsage(String.valueOf(m.get("usage")));
                    if (m.get("permission") != null) c.setPermission(String.valueOf(m.get("permission")));
                    if (m.get("aliases") instanceof List<?> a) c.setAliases(a.stream().map(String::valueOf).toList());
                    else if (m.get("aliases") != null) c.setAliases(List.of(String.valueOf(m.get("aliases"))));
                }
                commands.putIfAbsent(c.getName().toLowerCase(Locale.ROOT), c);
                commands.put(name.toLowerCase(Locale.ROOT) + ":" + c.getName().toLowerCase(Locale.ROOT), c);
                for (String a : c.getAliases()) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
            }
        }
        if (d.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
                if (def != null) permissionDefaults.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), String.valueOf(def).toLowerCase(Locale.ROOT));
            }
        }
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error initializing " + name + " v" + version, t);
        }
        enablePlugin(plugin);
        return plugin;
    }

    /** The default a loaded descriptor gives the node (true, false, op, not op), or null when none declares it. */
    Boolean permissionDefault(String node, boolean op) {
        String d = permissionDefaults.get(node.toLowerCase(Locale.ROOT));
        if (d == null) return null;
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            case "op", "isop", "operator" -> op;
            case "not op", "notop", "!op", "not operator", "!operator" -> !op;
            default -> null;
        };
    }

    PluginCommand command(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }

    List<JavaPlugin> loaded() { return List.copyOf(plugins); }

    /**
     * Enabling and disabling here fire no PluginEnableEvent or PluginDisableEvent, unlike Bukkit,
     * which calls them after the plugin's state changes.
     */
    @Override public void enablePlugin(Plugin p) {
        if (!(p instanceof JavaPlugin jp) || jp.isEnabled()) return;
        jp.getLogger().info("Enabling " + p.getPluginMeta().getDisplayName());
        try {
            jp.setEnabled(true);
        } catch (Throwable t) {
            jp.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getPluginMeta().getDisplayName() + " (Is it up to date?)", t);
            disablePlugin(jp);
        }
    }

    @Override public void disablePlugin(Plugin p) {
        if (!(p instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        jp.getLogger().info("Disabling " + p.getPluginMeta().getDisplayName());
        try {
            jp.setEnabled(false);
        } catch (Throwable t) {
            jp.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getPluginMeta().getDisplayName(), t);
        }
        server.scheduler().cancelAll(p);
        handlers.removeIf(h -> h.plugin == p);
        unregisterAll(p);
    }

    /**
     * Handlers go into one list and are matched by parameter type, so an event class needs no
     * static getHandlerList. Bukkit throws for an event class that has none. Bukkit also does not
     * pass a subclass event that has its own handler list to handlers of its superclass, while
     * here such handlers receive it.
     */
    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || Modifier.isStatic(m.getModifiers())) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
    }

    /** Calls every matching @EventHandler (parameter type assignable from the event's class), LOWEST to MONITOR. */
    @Override public void callEvent(Event event) {
        // There is no thread check here, unlike Paper, which throws when an event's asynchronous
        // flag does not match whether it is fired on the main thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isAssignableFrom(event.getClass()) && h.plugin.isEnabled()) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                String msg = "Could not pass event " + event.getEventName() + " to " + h.plugin.getPluginMeta().getDisplayName();
                h.plugin.getLogger().log(Level.SEVERE, msg, e.getCause());
                if (!(event instanceof ServerExceptionEvent)) reportException(new com.destroystokyo.paper.exception.ServerPluginException(msg, e.getCause(), h.plugin));
            } catch (IllegalAccessException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Cannot call " + h.method, e);
            }
        }
    }

    /** Fires ServerExceptionEvent for an error a plugin caused. */
    void reportException(ServerException e) {
        try { callEvent(new ServerExceptionEvent(e)); } catch (Throwable ignored) {}
    }

    @Override public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    @Override public boolean isPluginEnabled(Plugin p) { return p != null && plugins.contains(p) && p.isEnabled(); }

    // ---- services ----

    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired, unlike Bukkit. The unregister methods likewise fire no
        // ServiceUnregisterEvent.
        List<RegisteredServiceProvider<?>> list = services.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
        synchronized (list) {
            list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
            List<RegisteredServiceProvider<?>> sorted = new ArrayList<>(list);
            sorted.sort(null);
            list.clear();
            list.addAll(sorted);
        }
    }

    @SuppressWarnings("unchecked")
    @Override public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : services.getOrDefault(service, List.of())) out.add((RegisteredServiceProvider<T>) r);
        return out;
    }

    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Collection<RegisteredServiceProvider<T>> all = getRegistrations(service);
        return all.isEmpty() ? null : all.iterator().next();
    }

    @Override public <T> T load(Class<T> service) { RegisteredServiceProvider<T> r = getRegistration(service); return r == null ? null : r.getProvider(); }
    @Override public <T> boolean isProvidedFor(Class<T> service) { return getRegistration(service) != null; }
    @Override public void unregister(Object provider) { for (List<RegisteredServiceProvider<?>> l : services.values()) l.removeIf(r -> r.getProvider() == provider); }
    @Override public void unregister(Class<?> service, Object provider) { services.getOrDefault(service, new ArrayList<>()).removeIf(r -> r.getProvider() == provider); }
    @Override public void unregisterAll(Plugin plugin) { for (List<RegisteredServiceProvider<?>> l : services.values()) l.removeIf(r -> r.getPlugin() == plugin); }
}
