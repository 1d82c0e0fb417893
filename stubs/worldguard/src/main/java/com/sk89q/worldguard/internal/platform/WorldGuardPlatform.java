// Stand-in for the WorldGuard/WorldEdit API type of this name (not served here): only the members that are called.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {
    RegionContainer getRegionContainer();
}
