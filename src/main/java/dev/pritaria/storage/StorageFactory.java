/*
 * Builds the SQLite or MySQL backend named by the configured storage type and initializes it
 * before returning it.
 */
package dev.pritaria.storage;

import dev.pritaria.config.PlaytimeSettings;

import org.bukkit.plugin.java.JavaPlugin;

public final class StorageFactory {

    private StorageFactory() {}

    public static Storage create(JavaPlugin plugin, PlaytimeSettings settings) throws Exception {
        Storage storage = switch (settings.storageType()) {
            case SQLITE -> new SqliteStorage(plugin.getDataFolder(), plugin.getLogger());
            case MYSQL -> new MySqlStorage(
                settings.mysqlHost(),
                settings.mysqlPort(),
                settings.mysqlDatabase(),
                settings.mysqlUsername(),
                settings.mysqlPassword(),
                settings.mysqlUseSsl(),
                plugin.getLogger()
            );
        };
        // init opens the pool and creates the tables; if it throws, the exception propagates and
        // no storage is returned.
        storage.init();
        return storage;
    }
}
