// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            options.header().lines().forEach(line -> out.append("# ").append(line).append('\n'));
        }
        Map<String, Object> plain = toPlainMap(options.copyDefaults());
        return out.append(plain.isEmpty() ? "" : new Yaml(dumper).dump(plain)).toString();
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object root = new Yaml().load(contents);
        // A root that is not a map leaves the configuration empty with no error, where Bukkit
        // throws InvalidConfigurationException.
        if (root instanceof Map<?, ?> values) {
            values.forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    /** An unreadable file is logged and gives an empty configuration, as on Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            if (file.exists()) {
                Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }
}
