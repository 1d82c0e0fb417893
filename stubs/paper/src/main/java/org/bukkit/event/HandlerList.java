// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/** The handlers of one event class, kept in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    /** One registered handler. */
    public record Registered(Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin,
                             boolean ignoreCancelled) {}

    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Registered handler) {
        List<Registered> sorted = new ArrayList<>(handlers);
        sorted.add(handler);
        sorted.sort(Comparator.comparing(Registered::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    public List<Registered> getRegisteredListeners() { return handlers; }

    public static void unregisterAll(Listener listener) {
        ALL.forEach(list -> list.handlers.removeIf(h -> h.listener() == listener));
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.handlers.removeIf(h -> h.plugin() == plugin));
    }
}
