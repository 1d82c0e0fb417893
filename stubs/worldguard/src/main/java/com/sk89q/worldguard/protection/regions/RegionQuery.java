// Stand-in for the WorldGuard/WorldEdit API type of this name (not served here): only the members that are called.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

import java.util.Collection;
import java.util.List;

public class RegionQuery {
    private final Collection<ProtectedRegion> regions;

    RegionQuery(Collection<ProtectedRegion> regions) {
        this.regions = regions;
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        List<ProtectedRegion> applicable = regions.stream().filter(r -> r.contains(location)).toList();
        return applicable::iterator;
    }
}
