// Stand-in for the WorldGuard/WorldEdit API type of this name (not served here): only the members that are called.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Every defined region, by id. */
public class RegionContainer {
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public RegionQuery createQuery() {
        return new RegionQuery(regions.values());
    }

    /** What "rg define" adds; a region of the same id is replaced. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId().toLowerCase(), region);
    }
}
