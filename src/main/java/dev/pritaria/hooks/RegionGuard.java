package dev.pritaria.hooks;

import org.bukkit.Location;

/**
 * Bridge for active-time region policies ("never active" zones and
 * AFK-exempt zones). {@link #NOOP} matches no region.
 */
public interface RegionGuard {
    boolean isNeverActiveRegion(Location location);
    boolean isAfkExemptRegion(Location location);

    /**
     * Fallback that never matches, so no location counts as never-active or AFK-exempt.
     */
    RegionGuard NOOP = new RegionGuard() {
        public boolean isNeverActiveRegion(Location location) { return false; }
        public boolean isAfkExemptRegion(Location location) { return false; }
    };
}
