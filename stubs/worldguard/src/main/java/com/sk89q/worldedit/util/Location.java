// Stand-in for the WorldGuard/WorldEdit API type of this name (not served here): only the members that are called.
package com.sk89q.worldedit.util;

/** A position in a world, as WorldEdit carries it. */
public record Location(String world, double x, double y, double z) {
}
