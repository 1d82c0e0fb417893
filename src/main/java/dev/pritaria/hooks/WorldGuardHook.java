/*
 * Answers the region policy checks by asking WorldGuard for every region at a location. It
 * compares their ids against the id lists read from the settings, ignoring case. The lists are
 * read again on each call, so changed settings apply without rebuilding the hook.
 */
package dev.pritaria.hooks;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import dev.pritaria.config.PlaytimeSettings;

import java.util.List;

import org.bukkit.Location;

/**
 * Region guard that matches a location against the configured WorldGuard
 * region ids, ignoring case.
 */
public final class WorldGuardHook implements RegionGuard {
    private final PlaytimeSettings settings;

    public WorldGuardHook(PlaytimeSettings settings) {
        this.settings = settings;
    }

    @Override public boolean isNeverActiveRegion(Location location) {
        return matchesAny(location, settings.worldGuardNeverActiveRegions());
    }

    @Override public boolean isAfkExemptRegion(Location location) {
        return matchesAny(location, settings.worldGuardAfkExemptRegions());
    }

    private boolean matchesAny(Location location, List<String> configuredIds) {
        // An empty list or a location with no world returns false before WorldGuard is queried, so
        // a worldless location is never adapted.
        if (configuredIds.isEmpty() || location.getWorld() == null) return false;
        RegionQuery query = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
        ApplicableRegionSet regions = query.getApplicableRegions(BukkitAdapter.adapt(location));
        for (ProtectedRegion region : regions) {
            for (String configured : configuredIds) {
                // One match is enough; for example, region Spawn matches configured id spawn.
                if (region.getId().equalsIgnoreCase(configured)) return true;
            }
        }
        return false;
    }
}
