package dev.pritaria.hooks;

/**
 * Bridge for active-time region policies ("never active" zones and
 * AFK-exempt zones). {@link #NOOP} matches no region.
 */
public interface RegionGuard {
    boolean isNeverActiveRegion(org.bukkit.Location location);
    boolean isAfkExemptRegion(org.bukkit.Location location);

    /**
     * Fallback that never matches, so no location counts as never-active or AFK-exempt.
     */
    RegionGuard NOOP = new RegionGuard() {
        public boolean isNeverActiveRegion(org.bukkit.Location location) { return false; }
        public boolean isAfkExemptRegion(org.bukkit.Location location) { return false; }
    };
}
