// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths; a nested map is a child section. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Held by the root only: values that addDefault gave, read where no value is set. */
    protected MemorySection defaults;

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean isSet(String path) {
        return lookup(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // Defaults are read before def here, whereas Bukkit's get(path, def) returns def when
        // nothing is set and reads defaults only through get(path).
        Object value = lookup(path);
        if (value == null && defaults != null) {
            value = defaults.lookup(path);
        }
        return value != null ? value : def;
    }

    private Object lookup(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.lookup(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(map.get(head) instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                map.put(head, new MemorySection());
            }
            ((MemorySection) map.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> nested) {
            MemorySection child = new MemorySection();
            nested.forEach((k, v) -> child.set(String.valueOf(k), v));
            map.put(path, child);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemorySection();
        }
        defaults.set(path, value);
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public double getDouble(String path) { return getDouble(path, 0D); }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof MemorySection) ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /**
     * Any element but null or a map is kept as its toString, nested lists included, where Bukkit
     * keeps only strings and primitive wrappers.
     */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            list.stream().filter(e -> e != null && !(e instanceof Map)).forEach(e -> result.add(e.toString()));
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            list.stream().filter(Map.class::isInstance).forEach(e -> result.add((Map<?, ?>) e));
        }
        return result;
    }

    /**
     * The section returned holds no defaults, so its getters miss addDefault values that a Bukkit
     * section would find through the root by full path.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection section ? section : null;
    }

    /** Plain maps and lists, with the defaults under the set values when asked. */
    protected Map<String, Object> toPlainMap(boolean withDefaults) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (withDefaults && defaults != null) {
            out.putAll(defaults.toPlainMap(false));
        }
        map.forEach((key, value) -> {
            Object plain = value instanceof MemorySection child ? child.toPlainMap(false) : value;
            if (plain instanceof Map<?, ?> childMap && out.get(key) instanceof Map<?, ?> under) {
                Map<Object, Object> merged = new LinkedHashMap<>(under);
                merged.putAll(childMap);
                plain = merged;
            }
            out.put(key, plain);
        });
        return out;
    }
}
