// Stand-in for the Paper API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Nested maps read and written by SnakeYAML, with dotted paths. A value missing here is looked up in
 * the defaults only when the caller gives no default of its own.
 */
public class YamlConfiguration extends FileConfiguration {

    private Map<String, Object> map = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        Map<String, Object> loaded = new Yaml().load(reader);
        if (loaded != null) {
            config.map = loaded;
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        }
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    private Object get(String path, Object def) {
        Object node = map;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return def;
            }
            node = section.get(key);
        }
        return node == null ? def : node;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = map;
        for (int i = 0; i < keys.length - 1; i++) {
            // A non-map value on the path makes this cast throw; Bukkit replaces it with a
            // section.
            node = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
        }
        // Null stays as an entry and is saved; Bukkit removes the key.
        node.put(keys[keys.length - 1], value);
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        // A section only in the defaults is wrapped directly, so writes change the defaults;
        // Bukkit creates it here.
        if (!(get(path) instanceof Map<?, ?> section)) {
            return null;
        }
        YamlConfiguration view = new YamlConfiguration();
        view.map = (Map<String, Object>) section;
        view.defaults = defaults == null ? null : defaults.getConfigurationSection(path);
        return view;
    }
}
