// Stand-in for the Bukkit API: a configuration read from and written to YAML by SnakeYAML. Locations
// and item stacks are written as maps marked "==" so they read back as the same kind of value.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Only Location and ItemStack become "==" maps and back again; Bukkit does this for every
 * registered ConfigurationSerializable class, so any other object goes to SnakeYAML as it is.
 */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // A missing file is reported on standard error as well, whereas Bukkit passes over
            // FileNotFoundException silently and logs other failures at SEVERE through its logger.
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            // As on a server: an unreadable file is reported and read as empty.
            System.err.println("[stand-in] Cannot load " + file + ": " + ex.getMessage());
        }
        return yaml;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.read(reader);
        } catch (InvalidConfigurationException ex) {
            System.err.println("[stand-in] Cannot load configuration: " + ex.getMessage());
        }
        return yaml;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            read(reader);
        }
    }

    private void read(Reader reader) throws InvalidConfigurationException {
        Object document;
        try {
            document = new Yaml().load(reader);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException("not valid YAML", ex);
        }
        if (document == null) {
            return;
        }
        if (!(document instanceof Map<?, ?> map)) {
            throw new InvalidConfigurationException("the top level is not a map", null);
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            set(String.valueOf(entry.getKey()), fromYaml(entry.getValue()));
        }
    }

    @Override
    public void save(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private String saveToString() {
        Map<String, Object> tree = toYaml(this);
        if (options.copyDefaults() && getDefaults() != null) {
            for (String path : getDefaults().getKeys(true)) {
                if (!isSet(path) && !(getDefaults().get(path) instanceof ConfigurationSection)) {
                    set(path, getDefaults().get(path));
                }
            }
            tree = toYaml(this);
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) {
                text.append("# ").append(line).append('\n');
            }
        }
        return text.append(tree.isEmpty() ? "" : new Yaml(dump).dump(tree)).toString();
    }

    private static Map<String, Object> toYaml(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.valuesOf().entrySet()) {
            map.put(entry.getKey(), toYaml(entry.getValue()));
        }
        return map;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toYaml(section);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) {
                out.add(toYaml(item));
            }
            return out;
        }
        if (value instanceof Location location) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", "Location");
            map.put("world", location.getWorld() == null ? null : location.getWorld().getName());
            map.put("x", location.getX());
            map.put("y", location.getY());
            map.put("z", location.getZ());
            map.put("yaw", (double) location.getYaw());
            map.put("pitch", (double) location.getPitch());
            return map;
        }
        // Only the type, amount, display name and lore are kept, all at the top level of the map;
        // Bukkit's ItemStack nests its meta as a serialized object of its own, so the two layouts
        // differ.
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", "ItemStack");
            map.put("type", item.getType().name());
            map.put("amount", item.getAmount());
            if (item.getItemMeta().getDisplayName() != null) {
                map.put("name", item.getItemMeta().getDisplayName());
            }
            if (!item.getItemMeta().getLore().isEmpty()) {
                map.put("lore", item.getItemMeta().getLore());
            }
            return map;
        }
        return value;
    }

    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) {
                out.add(fromYaml(item));
            }
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Object kind = map.get("==");
            if ("Location".equals(kind)) {
                return new Location(Bukkit.getServer() == null ? null : Bukkit.getWorld(String.valueOf(map.get("world"))),
                        number(map.get("x")), number(map.get("y")), number(map.get("z")),
                        (float) number(map.get("yaw")), (float) number(map.get("pitch")));
            }
            if ("ItemStack".equals(kind)) {
                ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                        (int) number(map.get("amount")));
                ItemMeta meta = item.getItemMeta();
                if (map.get("name") != null) {
                    meta.setDisplayName(String.valueOf(map.get("name")));
                }
                if (map.get("lore") instanceof List<?> lore) {
                    meta.setLore(lore.stream().map(String::valueOf).toList());
                }
                return item;
            }
            Map<String, Object> plain = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                plain.put(String.valueOf(entry.getKey()), fromYaml(entry.getValue()));
            }
            return plain;
        }
        return value;
    }

    private static double number(Object value) {
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }
}
