// Stand-in for FoliaLib (not served here), in the package PritaRia imports: on a non-Folia server it
// schedules on the Bukkit scheduler, as FoliaLib itself does there.
package dev.pritaria.libs.folialib;

import dev.pritaria.libs.folialib.impl.PlatformScheduler;

import org.bukkit.plugin.Plugin;

public final class FoliaLib {
    private final PlatformScheduler scheduler;

    public FoliaLib(Plugin plugin) {
        this.scheduler = new PlatformScheduler(plugin);
    }

    public PlatformScheduler getScheduler() {
        return scheduler;
    }
}
