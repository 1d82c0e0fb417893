// Stand-in for FoliaLib's task handle: a Bukkit task underneath.
package dev.pritaria.libs.folialib.wrapper.task;

import org.bukkit.scheduler.BukkitTask;

public final class WrappedTask {
    private BukkitTask task;

    /** Set once the Bukkit task exists; a task body may run before its handle is known. */
    public void setTask(BukkitTask task) {
        this.task = task;
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
}
