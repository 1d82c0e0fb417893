// Stand-in for the WorldGuard/WorldEdit API type of this name (not served here): only the members that are called.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private final RegionContainer container = new RegionContainer();

    private WorldGuard() {}

    public static WorldGuard getInstance() { return INSTANCE; }

    public WorldGuardPlatform getPlatform() { return () -> container; }
}
