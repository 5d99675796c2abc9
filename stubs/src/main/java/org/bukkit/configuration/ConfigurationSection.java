// Stand-in for the Bukkit API: a tree of values addressed by dotted paths ("checks.<id>.reason").
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Only the root's is used: where get(path) looks when the file does not set a path. */
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String inner : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + inner);
                }
            }
        }
        return keys;
    }

    public boolean isSet(String path) {
        return find(path) != null;
    }

    public Object get(String path) {
        Object own = find(path);
        if (own == null && root.defaults != null) {
            return root.defaults.find(fullPath(path));
        }
        return own;
    }

    public Object get(String path, Object def) {
        Object own = find(path);
        return own != null ? own : def;
    }

    /** Sets a value, making the sections on the way; null removes it. Maps become sections. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = values.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection(root, fullPath(head));
                values.put(head, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection(root, fullPath(path));
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                section.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            values.put(path, section);
        } else if (value instanceof Object[] array) {
            values.put(path, new ArrayList<>(Arrays.asList(array)));
        } else {
            values.put(path, value);
        }
    }

    public void addDefault(String path, Object value) {
        if (root.defaults == null) {
            root.defaults = new ConfigurationSection();
        }
        root.defaults.set(fullPath(path), value);
    }

    public void setDefaults(ConfigurationSection defaults) {
        root.defaults = defaults;
    }

    protected ConfigurationSection getDefaults() {
        return root.defaults;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // A section set only in the defaults comes back as the defaults' own section here. The
        // real getConfigurationSection creates an empty section at that path instead.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public int getInt(String path, int def) {
        return (int) getLong(path, def);
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    // Every non-null item is turned into text here. The real getStringList keeps
                    // only strings and primitive wrappers, skipping items such as maps.
                    strings.add(item.toString());
                }
            }
        }
        return strings;
    }

    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    /** This section's own values, for writing them out. */
    public Map<String, Object> valuesOf() {
        return values;
    }

    private Object find(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.find(path.substring(dot + 1)) : null;
    }

    private String fullPath(String relative) {
        return this.path.isEmpty() ? relative : this.path + "." + relative;
    }
}
