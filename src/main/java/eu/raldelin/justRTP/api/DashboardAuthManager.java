package eu.raldelin.justRTP.api;

import eu.raldelin.justRTP.JustRTP;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Username/password auth for the web dashboard, plus the session store and the
 * group-permission model that gates dashboard actions.
 *
 * <p>Credentials live in {@code dashboard-accounts.yml} in the plugin data folder,
 * keyed by lowercase username and stored only as salted hashes. Group/user
 * assignments are read from the API config.
 *
 * <p>Permission model:
 * <ul>
 *   <li>Owner gets {@code *} (case-insensitive match on the owner name).</li>
 *   <li>Everyone else resolves to a named group defining its permission list.</li>
 *   <li>Known permission nodes: view, config, manage.</li>
 * </ul>
 */
public class DashboardAuthManager {

    public static final List<String> ALL_PERMISSIONS = List.of("view", "config", "manage");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] PASSWORD_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
            .toCharArray();

    private final JustRTP plugin;
    private final File accountsFile;
    private volatile FileConfiguration accounts;
    private final Map<String, DashboardSession> sessions = new ConcurrentHashMap<>();

    public DashboardAuthManager(JustRTP plugin) {
        this.plugin = plugin;
        this.accountsFile = new File(plugin.getDataFolder(), "dashboard-accounts.yml");
        if (!accountsFile.exists()) {
            try {
                accountsFile.getParentFile().mkdirs();
                accountsFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        this.accounts = YamlConfiguration.loadConfiguration(accountsFile);
    }

    public record DashboardSession(String sessionId, UUID playerUuid, String playerName,
                                   String group, Set<String> permissions, long expiry) {
        /** Whether this session holds the wildcard or the "manage" permission. */
        public boolean isAdmin() {
            return permissions.contains("*") || permissions.contains("manage");
        }
    }

    public enum LoginStatus { SUCCESS, BAD_CREDENTIALS, NO_ACCOUNT }

    public record LoginResult(LoginStatus status, DashboardSession session) {
    }

    /**
     * Creates a new account or resets an existing password and returns the generated
     * plaintext. Keyed by the caller's current username.
     */
    public synchronized String createOrResetAccount(UUID uuid, String name) {
        // Twelve symbols from a 57-character alphabet give about 70 bits of entropy. The alphabet
        // leaves out look-alike characters such as 0/O, 1/l/I.
        String password = generatePassword(12);
        PasswordHasher.Hashed hashed = PasswordHasher.hash(password);
        // Accounts are keyed by the lowercased name, so "Steve" and "steve" share one entry, and a
        // reset overwrites that entry's UUID and hash.
        String key = "accounts." + name.toLowerCase();
        accounts.set(key + ".uuid", uuid.toString());
        accounts.set(key + ".name", name);
        accounts.set(key + ".hash", hashed.hash());
        accounts.set(key + ".salt", hashed.salt());
        accounts.set(key + ".iterations", hashed.iterations());
        saveAccounts();
        return password;
    }

    /** Whether a username already has a dashboard account. */
    public boolean hasAccount(String name) {
        return accounts.contains("accounts." + name.toLowerCase());
    }

    public LoginResult validateLogin(String username, String password) {
        if (username == null || password == null) {
            return new LoginResult(LoginStatus.BAD_CREDENTIALS, null);
        }
        ConfigurationSection acc = accounts.getConfigurationSection("accounts." + username.toLowerCase());
        if (acc == null) {
            // The password is still run through the hasher when no account exists, so a missing
            // username costs about as much time as a wrong password.
            PasswordHasher.dummyVerify(password);
            return new LoginResult(LoginStatus.NO_ACCOUNT, null);
        }
        boolean ok = PasswordHasher.verify(password, acc.getString("hash"), acc.getString("salt"),
                acc.getInt("iterations"));
        if (!ok) {
            return new LoginResult(LoginStatus.BAD_CREDENTIALS, null);
        }
        // A missing or malformed stored UUID becomes the all-zero UUID rather than failing the
        // login.
        UUID uuid = safeUuid(acc.getString("uuid"));
        String name = acc.getString("name", username);
        DashboardSession session = openSession(uuid, name);
        return new LoginResult(LoginStatus.SUCCESS, session);
    }

    private DashboardSession openSession(UUID uuid, String name) {
        String group;
        Set<String> perms;
        if (isOwner(name)) {
            group = "Owner";
            perms = Set.of("*");
        } else {
            group = resolveGroup(name);
            perms = permissionsForGroup(group);
        }
        // Values below one hour are raised to one hour, so a zero or negative setting cannot
        // create an already-expired session.
        long durationHours = Math.max(1, plugin.getApiConfig().get()
                .getLong("api.dashboard.session-duration-hours", 168));
        long now = System.currentTimeMillis();
        // opportunistically prune expired sessions
        sessions.values().removeIf(s -> s.expiry() < now);
        // The default of 168 hours gives expiry = now + 604,800,000 ms, which is seven days.
        long expiry = now + durationHours * 3_600_000L;
        // Two random UUIDs with dashes removed form a 64-character hex session id.
        String sessionId = UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "");
        DashboardSession session = new DashboardSession(sessionId, uuid, name, group, perms, expiry);
        sessions.put(sessionId, session);
        return session;
    }

    public Optional<DashboardSession> getSession(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            return Optional.empty();
        }
        DashboardSession s = sessions.get(sessionId);
        if (s == null) {
            return Optional.empty();
        }
        // An expired session is removed as soon as it is looked up, so later calls with that id
        // find nothing.
        if (s.expiry() < System.currentTimeMillis()) {
            sessions.remove(sessionId);
            return Optional.empty();
        }
        // Group and ownership are re-resolved on every lookup, so changes apply
        // on the next request instead of using the login snapshot.
        String group;
        Set<String> perms;
        if (isOwner(s.playerName())) {
            group = "Owner";
            perms = Set.of("*");
        } else {
            group = resolveGroup(s.playerName());
            perms = permissionsForGroup(group);
        }
        // Sliding expiry: extend the session once less than a day remains.
        long expiry = s.expiry();
        // With a 168-hour duration, a session keeps its original expiry until fewer than 24 hours
        // remain. The next lookup then pushes it back out to a full 168 hours from now.
        if (expiry - System.currentTimeMillis() < 24 * 3_600_000L) {
            long durationHours = Math.max(1, plugin.getApiConfig().get()
                    .getLong("api.dashboard.session-duration-hours", 168));
            expiry = System.currentTimeMillis() + durationHours * 3_600_000L;
        }
        DashboardSession refreshed = new DashboardSession(s.sessionId(), s.playerUuid(),
                s.playerName(), group, perms, expiry);
        // The refreshed record replaces the stored one, so later lookups see the new group,
        // permissions and expiry; a session logged out meanwhile stays out.
        sessions.replace(sessionId, s, refreshed);
        return Optional.of(refreshed);
    }

    public void invalidateSession(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    /** Changes the password for the account owned by uuid, verifying the current one. */
    public synchronized boolean changePassword(UUID uuid, String current, String next) {
        // The account is found by UUID, so the password change follows the stored entry even if
        // the player's current name differs.
        String name = nameFor(uuid);
        if (name == null) {
            return false;
        }
        ConfigurationSection acc = accounts.getConfigurationSection("accounts." + name.toLowerCase());
        if (acc == null) {
            return false;
        }
        if (!PasswordHasher.verify(current, acc.getString("hash"), acc.getString("salt"),
                acc.getInt("iterations"))) {
            return false;
        }
        PasswordHasher.Hashed hashed = PasswordHasher.hash(next);
        // Only the hash fields are replaced. The stored uuid and name keep their values.
        acc.set("hash", hashed.hash());
        acc.set("salt", hashed.salt());
        acc.set("iterations", hashed.iterations());
        saveAccounts();
        return true;
    }

    /** Owner is matched by Minecraft name, case-insensitively (login is username-based). */
    public boolean isOwner(String playerName) {
        String owner = plugin.getApiConfig().get().getString("api.owner.minecraft-name", "");
        // A blank or missing owner setting matches nobody, so no one gets the wildcard until an
        // owner is set.
        return owner != null && !owner.isBlank() && owner.equalsIgnoreCase(playerName);
    }

    /** Sets the owner if it is currently unset. Returns true if this call claimed it. */
    public synchronized boolean claimOwnerIfUnset(String playerName) {
        String owner = plugin.getApiConfig().get().getString("api.owner.minecraft-name", "");
        if (owner != null && !owner.isBlank()) {
            return false;
        }
        plugin.getApiConfig().get().set("api.owner.minecraft-name", playerName);
        plugin.getApiConfig().save();
        return true;
    }

    public String resolveGroup(String playerName) {
        FileConfiguration cfg = plugin.getApiConfig().get();
        // User assignments are looked up by the exact name, with no lowercasing, unlike the
        // accounts keys.
        String assigned = cfg.getString("api.dashboard.users." + playerName, null);
        if (assigned != null && !assigned.isBlank()) {
            return assigned;
        }
        return cfg.getString("api.dashboard.default-group", "Moderator");
    }

    public Set<String> permissionsForGroup(String group) {
        FileConfiguration cfg = plugin.getApiConfig().get();
        List<String> perms = cfg.getStringList("api.dashboard.groups." + group + ".permissions");
        // The fallback is a single view permission, so a typo in a group name never grants more
        // than view.
        if (perms.isEmpty()) {
            // Unknown group or no permissions listed: view only.
            return Set.of("view");
        }
        return new HashSet<>(perms);
    }

    public List<String> listGroups() {
        ConfigurationSection sec = plugin.getApiConfig().get()
                .getConfigurationSection("api.dashboard.groups");
        return sec == null ? new ArrayList<>() : new ArrayList<>(sec.getKeys(false));
    }

    public Map<String, String> listUsers() {
        ConfigurationSection sec = plugin.getApiConfig().get()
                .getConfigurationSection("api.dashboard.users");
        Map<String, String> users = new LinkedHashMap<>();
        if (sec != null) {
            for (String k : sec.getKeys(false)) {
                users.put(k, sec.getString(k));
            }
        }
        return users;
    }

    public String defaultGroup() {
        return plugin.getApiConfig().get().getString("api.dashboard.default-group", "Moderator");
    }

    public static boolean hasPermission(Set<String> permissions, String required) {
        return permissions.contains("*") || permissions.contains(required);
    }

    /** Resolves the username for an account UUID, or null if absent. */
    private String nameFor(UUID uuid) {
        ConfigurationSection accs = accounts.getConfigurationSection("accounts");
        if (accs == null) {
            return null;
        }
        for (String key : accs.getKeys(false)) {
            if (uuid.toString().equals(accs.getString(key + ".uuid"))) {
                // When the entry has no stored name, the lowercase key is returned instead.
                return accs.getString(key + ".name", key);
            }
        }
        return null;
    }

    private static UUID safeUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (Exception e) {
            return new UUID(0, 0);
        }
    }

    private static String generatePassword(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(PASSWORD_ALPHABET[RANDOM.nextInt(PASSWORD_ALPHABET.length)]);
        }
        return sb.toString();
    }

    private synchronized void saveAccounts() {
        try {
            accounts.save(accountsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("[API] Could not save dashboard-accounts.yml: " + e.getMessage());
        }
    }

    public void shutdown() {
        sessions.clear();
    }

    public int activeSessionCount() {
        return sessions.size();
    }

    public List<String> permissionCatalog() {
        return Collections.unmodifiableList(ALL_PERMISSIONS);
    }
}
