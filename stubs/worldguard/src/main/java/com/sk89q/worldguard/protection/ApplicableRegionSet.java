// Stand-in for the WorldGuard/WorldEdit API type of this name (not served here): only the members that are called.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/** The regions that contain a queried location. */
public interface ApplicableRegionSet extends Iterable<ProtectedRegion> {
}
