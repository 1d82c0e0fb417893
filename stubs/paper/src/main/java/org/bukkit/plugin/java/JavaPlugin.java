// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private boolean enabled;

    /** Called by the server's loader right after construction, as Bukkit's own loader does. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
                           Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.commands = commands;
        this.logger = Logger.getLogger(description.getName());
    }

    public void onLoad() {}

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    @Override public final Logger getLogger() { return logger; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Runs onEnable or onDisable on a change, as the plugin manager asks. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public PluginCommand getCommand(String name) {
        // Only names declared in plugin.yml match here, lowercased. Bukkit resolves through the
        // server's command map, so aliases and the plugin-name prefix work there too.
        return commands.get(name.toLowerCase());
    }

    @Override
    public InputStream getResource(String name) {
        return classLoader.getResourceAsStream(name);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            // Bukkit logs a warning when the file exists and replace is false, but this stub
            // returns silently.
            if (out.exists() && !replace) {
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e.getMessage());
        }
    }
}
