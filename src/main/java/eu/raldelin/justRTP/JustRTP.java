package eu.raldelin.justRTP;

import eu.raldelin.justRTP.api.AnalyticsManager;
import eu.raldelin.justRTP.api.ApiManager;
import eu.raldelin.justRTP.api.CentralDashboardReporter;
import eu.raldelin.justRTP.api.DashboardAuthManager;
import eu.raldelin.justRTP.commands.RTPCommand;
import eu.raldelin.justRTP.commands.RTPZoneCommand;
import eu.raldelin.justRTP.handlers.hooks.VaultHook;
import eu.raldelin.justRTP.lib.faststats.bukkit.BukkitMetricsImpl;
import eu.raldelin.justRTP.listeners.RTPListener;
import eu.raldelin.justRTP.managers.AirRTPManager;
import eu.raldelin.justRTP.managers.ConfigManager;
import eu.raldelin.justRTP.managers.DashboardManager;
import eu.raldelin.justRTP.managers.DatabaseManager;
import eu.raldelin.justRTP.managers.LocaleManager;
import eu.raldelin.justRTP.managers.LocationCacheManager;
import eu.raldelin.justRTP.managers.PerformanceGuiManager;
import eu.raldelin.justRTP.managers.PregenManager;
import eu.raldelin.justRTP.managers.RTPPartyGuiManager;
import eu.raldelin.justRTP.managers.RTPPartyManager;
import eu.raldelin.justRTP.managers.RTPZoneGuiManager;
import eu.raldelin.justRTP.managers.RTPZoneManager;
import eu.raldelin.justRTP.managers.RtpService;
import eu.raldelin.justRTP.managers.TeleportQueueManager;
import eu.raldelin.justRTP.utils.FoliaScheduler;
import eu.raldelin.justRTP.utils.RTPLogger;
import eu.raldelin.justRTP.utils.YamlFile;
import eu.raldelin.justapi.gui.Menus;

import org.bukkit.plugin.java.JavaPlugin;

/** The plugin: creates and joins every manager, the commands and the listeners. */
public final class JustRTP extends JavaPlugin {

    /** Held while config.yml is changed and saved, so concurrent writers cannot interleave. */
    private final Object configFileLock = new Object();

    private FoliaScheduler foliaScheduler;
    private RTPLogger rtpLogger;
    private YamlFile apiConfig;
    private ConfigManager configManager;
    private LocaleManager localeManager;
    private VaultHook vaultHook;
    private AnalyticsManager analyticsManager;
    private DatabaseManager databaseManager;
    private RTPZoneManager rtpZoneManager;
    private AirRTPManager airRTPManager;
    private LocationCacheManager locationCacheManager;
    private RtpService rtpService;
    private TeleportQueueManager teleportQueueManager;
    private RTPPartyManager partyManager;
    private RTPPartyGuiManager partyGuiManager;
    private RTPZoneGuiManager zoneGuiManager;
    private PregenManager pregenManager;
    private PerformanceGuiManager performanceGuiManager;
    private DashboardManager dashboardManager;
    private DashboardAuthManager dashboardAuthManager;
    private ApiManager apiManager;
    private CentralDashboardReporter centralDashboardReporter;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        foliaScheduler = new FoliaScheduler(this);
        rtpLogger = new RTPLogger(this);
        apiConfig = new YamlFile(this, "api.yml");
        configManager = new ConfigManager(this);
        localeManager = new LocaleManager(this);
        Menus.install(this);

        vaultHook = new VaultHook(this);
        analyticsManager = new AnalyticsManager(this);
        databaseManager = new DatabaseManager(this);
        databaseManager.connect();
        rtpZoneManager = new RTPZoneManager(this);
        airRTPManager = new AirRTPManager(this);
        locationCacheManager = new LocationCacheManager(this);
        rtpService = new RtpService(this);
        teleportQueueManager = new TeleportQueueManager();
        partyManager = new RTPPartyManager(this);
        partyGuiManager = new RTPPartyGuiManager(this);
        zoneGuiManager = new RTPZoneGuiManager(this);
        pregenManager = new PregenManager(this);
        performanceGuiManager = new PerformanceGuiManager(this);
        dashboardManager = new DashboardManager();
        dashboardAuthManager = new DashboardAuthManager(this);

        RTPCommand rtp = new RTPCommand(this);
        getCommand("rtp").setExecutor(rtp);
        getCommand("rtp").setTabCompleter(rtp);
        getCommand("rtpzone").setExecutor(new RTPZoneCommand(this));
        getServer().getPluginManager().registerEvents(new RTPListener(this), this);

        locationCacheManager.start();
        apiManager = new ApiManager(this);
        apiManager.start();
        centralDashboardReporter = new CentralDashboardReporter(this);
        centralDashboardReporter.start();
        new BukkitMetricsImpl(this);
    }

    @Override
    public void onDisable() {
        if (partyGuiManager != null) partyGuiManager.cleanup();
        if (airRTPManager != null) airRTPManager.shutdown();
        if (pregenManager != null) pregenManager.shutdown();
        if (locationCacheManager != null) locationCacheManager.stop();
        if (partyManager != null) partyManager.shutdown();
        if (apiManager != null) apiManager.stop();
        if (centralDashboardReporter != null) centralDashboardReporter.stop();
        if (dashboardAuthManager != null) dashboardAuthManager.shutdown();
        if (analyticsManager != null) analyticsManager.save();
        if (rtpService != null) rtpService.saveTerrainMemory();
        if (databaseManager != null) databaseManager.close();
    }

    /** Re-reads config.yml and messages.yml and reloads every manager; the web panel keeps serving. */
    public void reload() {
        synchronized (configFileLock) {
            reloadConfig();
        }
        localeManager.reload();
        airRTPManager.reload();
        partyManager.reload();
        rtpService.reload();
        locationCacheManager.reload();
        rtpZoneManager.load();
        centralDashboardReporter.start();
    }

    public Object getConfigFileLock() { return configFileLock; }
    public FoliaScheduler getFoliaScheduler() { return foliaScheduler; }
    public RTPLogger getRTPLogger() { return rtpLogger; }
    public YamlFile getApiConfig() { return apiConfig; }
    public ConfigManager getConfigManager() { return configManager; }
    public LocaleManager getLocaleManager() { return localeManager; }
    public VaultHook getVaultHook() { return vaultHook; }
    public AnalyticsManager getAnalyticsManager() { return analyticsManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public RTPZoneManager getRtpZoneManager() { return rtpZoneManager; }
    public AirRTPManager getAirRTPManager() { return airRTPManager; }
    public LocationCacheManager getLocationCacheManager() { return locationCacheManager; }
    public RtpService getRtpService() { return rtpService; }
    public TeleportQueueManager getTeleportQueueManager() { return teleportQueueManager; }
    public RTPPartyManager getPartyManager() { return partyManager; }
    public RTPPartyGuiManager getPartyGuiManager() { return partyGuiManager; }
    public RTPZoneGuiManager getZoneGuiManager() { return zoneGuiManager; }
    public PregenManager getPregenManager() { return pregenManager; }
    public PerformanceGuiManager getPerformanceGuiManager() { return performanceGuiManager; }
    public DashboardManager getDashboardManager() { return dashboardManager; }
    public DashboardAuthManager getDashboardAuthManager() { return dashboardAuthManager; }
    public ApiManager getApiManager() { return apiManager; }
}
