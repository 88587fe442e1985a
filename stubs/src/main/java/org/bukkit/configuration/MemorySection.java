// Stand-in for Bukkit's MemorySection (called members only): nested maps addressed by dot paths, falling back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path, fullPath;

    /** Root constructor: only for Configuration subclasses. */
    protected MemorySection() {
        root = (Configuration) this; parent = null; path = ""; fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent; this.path = path; this.root = parent.getRoot();
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    private boolean copyDefaults() { return root.options().copyDefaults(); }

    private ConfigurationSection defaultSection() {
        Configuration d = root.getDefaults();
        if (d == null) return null;
        if (fullPath.isEmpty()) return d;
        return d.getConfigurationSection(fullPath);
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection def = defaultSection();
        if (def != null && copyDefaults()) out.addAll(def.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
        }
        return out;
    }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : getKeys(deep)) out.put(k, get(k));
        return out;
    }

    @Override public boolean contains(String p) { return get(p) != null; }
    @Override public boolean contains(String p, boolean ignoreDefault) { return (ignoreDefault ? get(p, null) : get(p)) != null; }
    @Override public boolean isSet(String p) { return copyDefaults() ? contains(p) : get(p, null) != null; }
    @Override public String getCurrentPath() { return fullPath; }
    @Override public String getName() { return path; }
    @Override public Configuration getRoot() { return root; }
    @Override public ConfigurationSection getParent() { return parent; }

    @Override public Object get(String p) {
        Object v = get(p, null);
        if (v != null) return v;
        Configuration d = root.getDefaults();
        if (d == null || d == root) return null;
        return d.get(fullPath.isEmpty() ? p : fullPath + "." + p);
    }

    /**
     * Paths split only on '.', unlike Bukkit, which splits on the root's configured path
     * separator; a null path returns def here, where Bukkit throws.
     */
    @Override public Object get(String p, Object def) {
        if (p == null) return def;
        if (p.isEmpty()) return this;
        int dot = p.indexOf('.');
        if (dot < 0) { Object v = map.get(p); return v != null ? v : def; }
        Object child = map.get(p.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(p.substring(dot + 1), def) : def;
    }

    @Override public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            String head = p.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = createSection(head);
            }
            ((ConfigurationSection) child).set(p.substring(dot + 1), value);
            return;
        }
        // A Map value becomes a nested section here, while Bukkit's set stores the map itself as a
        // plain value.
        if (value == null) map.remove(p);
        else if (value instanceof Map<?, ?> m) createSection(p, m);
        else map.put(p, value);
    }

    @Override public ConfigurationSection createSection(String p) {
        int dot = p.lastIndexOf('.');
        if (dot >= 0) {
            ConfigurationSection parentSec = getConfigurationSection(p.substring(0, dot));
            if (parentSec == null || get(p.substring(0, dot), null) == null) parentSec = createSection(p.substring(0, dot));
            return parentSec.createSection(p.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, p);
        map.put(p, s);
        return s;
    }

    @Override public ConfigurationSection createSection(String p, Map<?, ?> values) {
        ConfigurationSection s = createSection(p);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String k = String.valueOf(e.getKey());
            // A non-map value whose key contains '.' is stored under that literal key, where
            // Bukkit passes it to set, which splits the key into nested sections.
            if (e.getValue() instanceof Map<?, ?> m) s.createSection(k, m);
            else if (k.contains(".")) ((MemorySection) s).map.put(k, e.getValue());
            else s.set(k, e.getValue());
        }
        return s;
    }

    @Override public String getString(String p) { return getString(p, null); }
    @Override public String getString(String p, String def) {
        Object v = get(p);
        // Sections and lists give def here, unlike Bukkit, which returns toString of any non-null
        // value.
        return v == null || v instanceof ConfigurationSection || v instanceof List ? def : v.toString();
    }
    @Override public boolean isString(String p) { return get(p) instanceof String; }

    /**
     * Parsing numeric strings lets getInt, getLong and getDouble read a value such as "5", unlike
     * Bukkit, whose getters give the default for any non-Number value.
     */
    private static Double num(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) {}
        return null;
    }

    @Override public int getInt(String p) { return getInt(p, 0); }
    @Override public int getInt(String p, int def) { Object v = get(p); Double d = num(v); return d == null ? def : v instanceof Number n ? n.intValue() : d.intValue(); }
    @Override public boolean isInt(String p) { return get(p) instanceof Integer; }
    @Override public long getLong(String p) { return getLong(p, 0L); }
    @Override public long getLong(String p, long def) { Object v = get(p); Double d = num(v); return d == null ? def : v instanceof Number n ? n.longValue() : d.longValue(); }
    /**
     * An Integer counts as a long here; Bukkit's isLong accepts only Long.
     */
    @Override public boolean isLong(String p) { return get(p) instanceof Long || get(p) instanceof Integer; }
    @Override public double getDouble(String p) { return getDouble(p, 0.0); }
    @Override public double getDouble(String p, double def) { Double d = num(get(p)); return d == null ? def : d; }
    @Override public boolean isDouble(String p) { return get(p) instanceof Double; }
    @Override public boolean getBoolean(String p) { return getBoolean(p, false); }
    @Override public boolean getBoolean(String p, boolean def) {
        Object v = get(p);
        if (v instanceof Boolean b) return b;
        // The strings "true" and "false" are accepted here; Bukkit gives def for any non-Boolean
        // value.
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.parseBoolean(s);
        return def;
    }
    @Override public boolean isBoolean(String p) { return get(p) instanceof Boolean; }

    @Override public List<?> getList(String p) { return getList(p, null); }
    @Override public List<?> getList(String p, List<?> def) { Object v = get(p); return v instanceof List<?> l ? l : def; }
    @Override public boolean isList(String p) { return get(p) instanceof List; }

    @Override public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    @Override public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) { Double d = num(o); if (d != null) out.add(d.intValue()); }
        return out;
    }

    @Override public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return get(p) instanceof ConfigurationSection ? createSection(p) : null;
    }

    @Override public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }

    /** Plain nested maps of this section (defaults included while copyDefaults is on), for saving. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : getKeys(false)) {
            Object v = get(k);
            if (v instanceof ConfigurationSection) {
                ConfigurationSection own = getConfigurationSection(k);
                out.put(k, ((MemorySection) own).toPlainMap());
            } else out.put(k, v);
        }
        return out;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
