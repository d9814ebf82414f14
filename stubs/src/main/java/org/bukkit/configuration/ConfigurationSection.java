// Stand-in of the Bukkit API's ConfigurationSection: keys in their order, reached by paths with '.' between keys.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
        return child == null ? null : child.get(path.substring(dot + 1));
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // Setting null keeps the key with a null value, where Bukkit removes it, so getKeys
            // still lists it.
            values.put(path, section(value));
            return;
        }
        String key = path.substring(0, dot);
        if (getConfigurationSection(key) == null) {
            values.put(key, new ConfigurationSection());
        }
        getConfigurationSection(key).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * The deep flag is ignored and only this section's own keys come back; Bukkit with true also
     * lists nested paths.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /**
     * Only numbers are kept; Bukkit also parses strings and characters.
     */
    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value instanceof Number number) {
                    list.add(number.intValue());
                }
            }
        }
        return list;
    }

    /** A map, and each map inside it, becomes a section; its keys are taken whole, dots and all. */
    protected static Object section(Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        ConfigurationSection section = new ConfigurationSection();
        section.putAll(map);
        return section;
    }

    protected void putAll(Map<?, ?> map) {
        map.forEach((key, child) -> values.put(String.valueOf(key), section(child)));
    }

    /** The section as plain maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection child ? child.toMap() : value));
        return map;
    }
}
