// Stand-in for the game server, implementing Bukkit's Server: one world, players, plugins, schedulers, the Vault economy and the console.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class StandInServer implements Server {
    private static volatile StandInServer current;

    private final File rootDir;
    private final Logger logger = Out.logger(null);
    private final StandInScheduler scheduler;
    private final StandInPlugins plugins;
    private final StandInWorld world;
    private final StandInEconomy economy = new StandInEconomy();
    private final Console console;
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final AtomicLong tick = new AtomicLong();
    private final AtomicInteger mapIds = new AtomicInteger();
    private final Queue<FutureTask<?>> actions = new ConcurrentLinkedQueue<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private volatile double tps = 20.0;
    private volatile Thread loopThread;
    private volatile boolean looping, stopped;

    private StandInServer(File rootDir) {
        this.rootDir = rootDir.getAbsoluteFile();
        this.scheduler = new StandInScheduler(this);
        this.plugins = new StandInPlugins(this);
        this.world = new StandInWorld(this, "world");
        this.console = new Console(this);
    }

    /** Makes the server with its world "world", sets it as Bukkit's server and registers the in-memory Vault economy. No loop yet. */
    public static StandInServer start(File rootDir) {
        StandInServer s = new StandInServer(rootDir);
        current = s;
        Bukkit.setServer(s);
        s.plugins.load(Map.of("name", "Vault", "version", "1.7.3-standin", "main", VaultPlugin.class.getName()), StandInServer.class.getClassLoader(), null);
        return s;
    }

    /** The server last started (null after shutdown). */
    public static StandInServer current() { return current; }

    /** Stands in for Vault: registers the in-memory economy on enable. */
    public static final class VaultPlugin extends JavaPlugin {
        @Override public void onEnable() {
            getServer().getServicesManager().register(Economy.class, ((StandInServer) getServer()).economy, this, ServicePriority.Normal);
        }
    }

    // ---- ticking ----

    /** Starts the 20 ticks/s loop on its own thread (console use). */
    public synchronized void startLoop() {
        if (looping || stopped) return;
        looping = true;
        Thread t = new Thread(() -> {
            long next = System.nanoTime();
            while (looping) {
                tickOnce();
                next += 50_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep < -1_000_000_000L) next = System.nanoTime();
                else if (sleep > 0) try { Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L)); } catch (InterruptedException e) { return; }
            }
        }, "Server thread");
        t.setDaemon(true);
        loopThread = t;
        t.start();
    }

    /** Runs n ticks now on the calling thread (tests). */
    public void tick(int n) { for (int i = 0; i < n; i++) tickOnce(); }

    private void tickOnce() {
        long t = tick.incrementAndGet();
        for (FutureTask<?> f; (f = actions.poll()) != null; ) f.run();
        try {
            scheduler.runDue(t);
            for (StandInPlayer p : online) p.tick();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Exception in tick " + t, e);
        }
    }

    public long currentTick() { return tick.get(); }

    // ---- plugins ----

    private static Map<String, Object> parse(InputStream in) {
        Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        if (!(o instanceof Map<?, ?> m)) throw new IllegalArgumentException("Plugin descriptor is not a map");
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }

    private static Map<String, Object> descriptor(File jar) {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry e = zip.getEntry("paper-plugin.yml");
            if (e == null) e = zip.getEntry("plugin.yml");
            if (e == null) throw new IllegalStateException(jar + " has no plugin.yml");
            try (InputStream in = zip.getInputStream(e)) { return parse(in); }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + jar, e);
        }
    }

    /** Loads and enables the plugin of a jar by its paper-plugin.yml, else its plugin.yml (own class loader, parent = the server's). */
    public Plugin loadPlugin(File jar) {
        return loadPlugin(jar, descriptor(jar), List.of());
    }

    /** As above; classes the jar does not hold are then looked up in the given loaders (the plugins it depends on). */
    private Plugin loadPlugin(File jar, Map<String, Object> descriptor, List<ClassLoader> dependencies) {
        URLClassLoader loader;
        try {
            loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()) {
                @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
                    try {
                        return super.findClass(name);
                    } catch (ClassNotFoundException notHere) {
                        for (ClassLoader d : dependencies) try { return d.loadClass(name); } catch (ClassNotFoundException ignored) {}
                        throw notHere;
                    }
                }
            };
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        loaders.add(loader);
        return plugins.load(descriptor, loader, jar);
    }

    /** Loads and enables a plugin whose classes are already on the given loader (tests). */
    public Plugin loadPlugin(InputStream descriptorYaml, ClassLoader loader) {
        return plugins.load(parse(descriptorYaml), loader, null);
    }

    /**
     * Loads every jar in rootDir/plugins, by file name order, each after the plugins its depend and softdepend name (those
     * present), whose classes it then sees; a failing jar is logged and skipped.
     */
    public void loadPlugins() {
        File[] jars = new File(rootDir, "plugins").listFiles((dir, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        Map<String, File> byName = new LinkedHashMap<>();
        Map<String, Map<String, Object>> descriptors = new HashMap<>();
        for (File jar : jars) {
            try {
                Map<String, Object> d = descriptor(jar);
                String name = String.valueOf(d.get("name"));
                byName.putIfAbsent(name, jar);
                descriptors.putIfAbsent(name, d);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not load '" + jar + "'", t);
            }
        }
        Map<String, ClassLoader> done = new HashMap<>();
        for (String name : byName.keySet()) loadInOrder(name, byName, descriptors, done);
    }

    private void loadInOrder(String name, Map<String, File> byName, Map<String, Map<String, Object>> descriptors, Map<String, ClassLoader> done) {
        if (done.containsKey(name) || !byName.containsKey(name)) return;
        // Marking the name before recursing ends dependency cycles: the plugin met again is
        // skipped, not reported as a circular dependency the way Bukkit reports it.
        done.put(name, null);
        List<ClassLoader> dependencies = new ArrayList<>();
        // A depend that is not present is skipped and the plugin still loads, while Bukkit refuses
        // a plugin whose depend is missing. loadbefore is not read, though Bukkit honours it, and
        // neither is the dependencies section of a paper-plugin.yml.
        for (String key : List.of("depend", "softdepend")) {
            if (!(descriptors.get(name).get(key) instanceof List<?> names)) continue;
            for (Object o : names) {
                loadInOrder(String.valueOf(o), byName, descriptors, done);
                if (done.get(String.valueOf(o)) != null) dependencies.add(done.get(String.valueOf(o)));
            }
        }
        try {
            done.put(name, loadPlugin(byName.get(name), descriptors.get(name), dependencies).getClass().getClassLoader());
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load '" + byName.get(name) + "'", t);
        }
    }

    StandInPlugins plugins() { return plugins; }
    StandInScheduler scheduler() { return scheduler; }
    public File rootDir() { return rootDir; }
    public StandInWorld world() { return world; }
    public StandInEconomy economy() { return economy; }
    public void setTps(double value) { tps = value; }

    // ---- players ----

    /** A player joins at the world's spawn: PlayerJoinEvent is fired. */
    public StandInPlayer join(String name, boolean op) {
        StandInPlayer already = player(name);
        if (already != null) return already;
        StandInPlayer p = new StandInPlayer(this, name, op, world.getSpawnLocation());
        online.add(p);
        knownNames.put(p.getUniqueId(), name);
        Out.println(name + " joined the game" + (op ? " (op)" : ""));
        plugins.callEvent(new PlayerJoinEvent(p, Component.text(name + " joined the game")));
        return p;
    }

    /** The player leaves: PlayerQuitEvent, the open menu closes, the player goes offline (its entity tasks retire). */
    public void quit(StandInPlayer p) {
        if (!online.contains(p)) return;
        plugins.callEvent(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game")));
        if (p.openMenu() != null) p.closeInventory();
        online.remove(p);
        p.goOffline();
        Out.println(p.getName() + " left the game");
    }

    /** Online player by exact name (any case), or null. */
    public StandInPlayer player(String name) {
        for (StandInPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    List<StandInPlayer> onlinePlayers() { return List.copyOf(online); }

    // ---- console ----

    /** Executes one console action exactly as the console does and returns what it printed (on the loop thread while it runs). */
    public String run(String consoleLine) {
        String line = consoleLine.strip();
        if (line.isEmpty() || line.startsWith("#")) return "";
        String[] w = line.split("\\s+");
        if (w[0].equalsIgnoreCase("stop")) {
            Out.startCapture();
            shutdown();
            return Out.stopCapture();
        }
        boolean offLoop = looping && Thread.currentThread() != loopThread;
        if (w[0].equalsIgnoreCase("wait") && w.length > 1) {
            int n = Integer.parseInt(w[1]);
            Out.startCapture();
            if (offLoop) {
                long target = tick.get() + n;
                while (looping && tick.get() < target) try { Thread.sleep(5); } catch (InterruptedException e) { break; }
            } else tick(n);
            return Out.stopCapture();
        }
        if (offLoop) {
            FutureTask<String> f = new FutureTask<>(() -> execute(line));
            actions.add(f);
            try {
                return f.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
        return execute(line);
    }

    private String execute(String line) {
        Out.startCapture();
        try {
            console.execute(line);
        } catch (IllegalArgumentException e) {
            Out.println("Error: " + e.getMessage());
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Console action failed: " + line, t);
        }
        return Out.stopCapture();
    }

    /** Disables plugins in reverse order, cancels tasks, takes players offline and clears Bukkit's server. */
    public void shutdown() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            looping = false;
        }
        Thread t = loopThread;
        if (t != null && t != Thread.currentThread()) try { t.join(5000); } catch (InterruptedException ignored) {}
        for (FutureTask<?> f; (f = actions.poll()) != null; ) f.run();
        logger.info("Stopping server");
        List<JavaPlugin> list = new ArrayList<>(plugins.loaded());
        Collections.reverse(list);
        for (JavaPlugin p : list) plugins.disablePlugin(p);
        scheduler.shutdown();
        for (StandInPlayer p : online) p.goOffline();
        online.clear();
        for (URLClassLoader l : loaders) try { l.close(); } catch (IOException ignored) {}
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        if (current == this) current = null;
    }

    // ---- Server ----

    @Override public String getName() { return "StandIn"; }
    /**
     * The version, player limit and port are fixed values here, not read from configuration as on
     * a real server.
     */
    @Override public String getVersion() { return "1.0 (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    /**
     * Returns a snapshot copy, where Bukkit returns a live unmodifiable view of the online
     * players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return onlinePlayers(); }
    @Override public int getMaxPlayers() { return 20; }
    @Override public int getPort() { return 25565; }
    @Override public List<World> getWorlds() { return List.of(world); }
    /**
     * Matches the exact case of the name, while Bukkit looks worlds up without regard to case.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    /**
     * All three averages (1, 5 and 15 minutes) are the one value set by setTps rather than
     * measured tick rates.
     */
    @Override public double[] getTPS() { double v = tps; return new double[] {v, v, v}; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    @Override public Player getPlayer(UUID id) { for (StandInPlayer p : online) if (p.getUniqueId().equals(id)) return p; return null; }
    @Override public Player getPlayerExact(String name) { return player(name); }

    @Override public Player getPlayer(String name) {
        Player exact = player(name);
        if (exact != null) return exact;
        // Returns the first online player whose name starts with the prefix, while Bukkit picks
        // the one whose name length is closest to the prefix.
        for (StandInPlayer p : online) if (p.getName().toLowerCase().startsWith(name.toLowerCase())) return p;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        String name = knownNames.get(id);
        // isOp is always false here, even for a player who joined as an operator.
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return name; }
            @Override public boolean isOnline() { return StandInServer.this.getPlayer(id) != null; }
            @Override public boolean isOp() { return false; }
            @Override public Player getPlayer() { return StandInServer.this.getPlayer(id); }
            @Override public boolean equals(Object o) { return o instanceof OfflinePlayer op && op.getUniqueId().equals(id); }
            @Override public int hashCode() { return id.hashCode(); }
        };
    }

    @Override public PluginCommand getPluginCommand(String name) { return plugins.command(name); }

    @Override public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 from 9 to 54, not " + size);
        return new StandInInventory(holder, size, title == null ? Component.text("Chest") : title);
    }

    @Override public MapView createMap(World w) { return new StandInMapView(mapIds.getAndIncrement(), w); }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler.global; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler.async; }
    @Override public Logger getLogger() { return logger; }

    @Override public ConsoleCommandSender getConsoleSender() {
        // Builds a new sender on each call, where Bukkit hands back one console sender, so
        // identity comparisons between calls fail here.
        return new ConsoleCommandSender() {
            @Override public void sendMessage(String message) { Out.println(message); }
            @Override public void sendMessage(Component message) { Out.println(PlainTextComponentSerializer.plainText().serialize(message)); }
            @Override public String getName() { return "CONSOLE"; }
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public boolean isOp() { return true; }
            @Override public Server getServer() { return StandInServer.this; }
        };
    }
}
