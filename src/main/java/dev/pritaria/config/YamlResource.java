package dev.pritaria.config;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file in the data folder, copied from the bundled default when absent.
 */
public final class YamlResource {

    private final JavaPlugin plugin;
    private final String fileName;
    private volatile FileConfiguration config;

    public YamlResource(JavaPlugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
        load();
    }

    /** Reads the file again from disk; an existing file is never overwritten by the default. */
    public void load() {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration config() {
        return config;
    }
}
