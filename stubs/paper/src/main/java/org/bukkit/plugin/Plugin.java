// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    Logger getLogger();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Server getServer();
    boolean isEnabled();
    InputStream getResource(String name);
    void onEnable();
    void onDisable();
}
