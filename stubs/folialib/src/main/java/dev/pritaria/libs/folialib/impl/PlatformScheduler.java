// Stand-in for FoliaLib's scheduler on a non-Folia server: entity and next-tick tasks run on the main
// thread, async ones on the Bukkit async pool.
package dev.pritaria.libs.folialib.impl;

import dev.pritaria.libs.folialib.wrapper.task.WrappedTask;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class PlatformScheduler {
    private final Plugin plugin;

    public PlatformScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    public void runAsync(Consumer<WrappedTask> body) {
        WrappedTask wrapped = new WrappedTask();
        wrapped.setTask(Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> body.accept(wrapped)));
    }

    public void runNextTick(Consumer<WrappedTask> body) {
        WrappedTask wrapped = new WrappedTask();
        wrapped.setTask(Bukkit.getScheduler().runTask(plugin, () -> body.accept(wrapped)));
    }

    /** Without Folia's region threads an entity's task runs on the main thread. */
    public void runAtEntity(Entity entity, Consumer<WrappedTask> body) {
        runNextTick(body);
    }

    public WrappedTask runTimer(Runnable body, long delay, long period) {
        WrappedTask wrapped = new WrappedTask();
        wrapped.setTask(Bukkit.getScheduler().runTaskTimer(plugin, body, delay, period));
        return wrapped;
    }

    public WrappedTask runTimerAsync(Runnable body, long delay, long period) {
        WrappedTask wrapped = new WrappedTask();
        wrapped.setTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, body, delay, period));
        return wrapped;
    }

    public void cancelAllTasks() {
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
