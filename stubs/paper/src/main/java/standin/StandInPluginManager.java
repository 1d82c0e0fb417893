// Stand-in for Paper's plugin manager and loader: reads plugin.yml, gives each plugin a class loader that
// also sees the other plugins' classes, enables in depend/softdepend order and dispatches events.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Logger logger;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<JarLoader> loaders = new ArrayList<>();
    private final List<JavaPlugin> enableOrder = new ArrayList<>();

    StandInPluginManager(StandInServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    /** One plugin jar's classes; a class it lacks is looked up in the other plugins, as on Paper. */
    private final class JarLoader extends URLClassLoader {
        JarLoader(URL jar) {
            super(new URL[] {jar}, StandInServer.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return ownClass(name);
            } catch (ClassNotFoundException e) {
                for (JarLoader other : loaders) {
                    if (other != this) {
                        try {
                            return other.ownClass(name);
                        } catch (ClassNotFoundException ignored) {
                            // Try the next plugin.
                        }
                    }
                }
                throw e;
            }
        }

        Class<?> ownClass(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    /** Loads every jar in the folder. */
    void loadJars(File folder) throws IOException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        for (File jar : jars) {
            JarLoader loader = new JarLoader(jar.toURI().toURL());
            loaders.add(loader);
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                logger.severe("Could not load '" + jar + "': no plugin.yml");
                continue;
            }
            try (InputStream in = yml.openStream()) {
                load(new PluginDescriptionFile(in), loader);
            }
        }
    }

    /** Loads a plugin whose classes the given loader already sees, such as the test class path. */
    void load(PluginDescriptionFile description, ClassLoader loader) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> commands = new LinkedHashMap<>();
            description.getCommands().forEach((name, attributes) -> {
                @SuppressWarnings("unchecked")
                List<String> aliases = attributes == null ? List.of()
                        : (List<String>) attributes.getOrDefault("aliases", List.of());
                PluginCommand command = new PluginCommand(name, aliases, plugin);
                commands.put(name.toLowerCase(), command);
                // Commands join the server here at load, even if the plugin later fails to enable,
                // while Bukkit registers plugin.yml commands when it enables the plugin.
                server.registerCommand(command);
            });
            File dataFolder = new File(server.pluginsFolder(), description.getName());
            plugin.init(server, description, dataFolder, loader, commands);
            plugins.put(description.getName(), plugin);
            plugin.onLoad();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Could not load plugin " + description.getName(), e);
        }
    }

    /** Enables each plugin once the plugins it (soft)depends on and that are present are enabled. */
    void enableAll() {
        List<JavaPlugin> pending = new ArrayList<>(plugins.values());
        while (!pending.isEmpty()) {
            // When every pending plugin still waits on another, the first pending one is taken
            // anyway. Bukkit orders plugins while loading them and does not load those caught in a
            // dependency cycle.
            JavaPlugin next = pending.stream().filter(p -> waitsOnNone(p, pending)).findFirst().orElse(pending.get(0));
            pending.remove(next);
            List<String> hard = next.getDescription().getDepend();
            if (hard.stream().anyMatch(name -> !plugins.containsKey(name))) {
                logger.severe("Could not enable " + next.getName() + ": unknown dependency " + hard);
                continue;
            }
            logger.info("Enabling " + next.getName() + " v" + next.getDescription().getVersion());
            enableOrder.add(next);
            try {
                next.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + next.getName(), t);
                disablePlugin(next);
            }
        }
    }

    private static boolean waitsOnNone(JavaPlugin plugin, List<JavaPlugin> pending) {
        List<String> wanted = new ArrayList<>(plugin.getDescription().getDepend());
        wanted.addAll(plugin.getDescription().getSoftDepend());
        return pending.stream().noneMatch(other -> wanted.contains(other.getName()));
    }

    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(enableOrder);
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        logger.info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        // Only scheduler tasks and event handlers are dropped here. Bukkit's disable also
        // unregisters the plugin's services and messaging channels and fires PluginDisableEvent.
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        // The lookup uses the exact name, while Bukkit also treats spaces in the name as
        // underscores.
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods the listener's own class declares are read, so handlers inherited from a
        // superclass are not registered, and nothing checks that the plugin is enabled. Bukkit
        // also scans public inherited methods and refuses a disabled plugin.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(type, listener, handler.priority(), (l, event) -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(l, event);
                } catch (ReflectiveOperationException e) {
                    throw new EventException(e.getCause() != null ? e.getCause() : e);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlerList(event).register(new HandlerList.Registered(listener, priority, executor, plugin, ignoreCancelled));
    }

    /** The static getHandlerList of the event class or the nearest superclass that declares one. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // Look further up.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no static getHandlerList()");
    }

    @Override
    public void callEvent(Event event) {
        // As on Paper: a synchronous event only on the main thread, an asynchronous one only off it.
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (HandlerList.Registered handler : event.getHandlers().getRegisteredListeners()) {
            if (!handler.plugin().isEnabled()
                    || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.executor().execute(handler.listener(), event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getName(), cause);
            }
        }
    }
}
