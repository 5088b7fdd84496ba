// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A YAML map read with dotted paths. */
public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public Object get(String path) {
        Object o = map;
        for (String key : path.split("\\.")) o = o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
        return o;
    }
    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object o = get(path); return o == null ? def : o.toString(); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Bukkit keeps only strings and primitive wrappers; this adds every element, a null one as
        // the text null.
        if (get(path) instanceof List<?> l) for (Object o : l) list.add(String.valueOf(o));
        return list;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = map;
        // Unlike Bukkit, a non-map value along the path makes this cast throw, and a null value is
        // stored instead of removing the key.
        for (int i = 0; i < keys.length - 1; i++) m = (Map<String, Object>) m.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        m.put(keys[keys.length - 1], value);
    }
}
