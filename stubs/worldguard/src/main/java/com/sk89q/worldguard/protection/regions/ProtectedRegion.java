// Stand-in for the WorldGuard/WorldEdit API type of this name (not served here): only the members that are called.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;

/** A cuboid region of whole blocks, both corners included. */
public class ProtectedRegion {
    private final String id;
    private final String world;
    private final int[] min;
    private final int[] max;

    public ProtectedRegion(String id, String world, int[] corner1, int[] corner2) {
        this.id = id;
        this.world = world;
        this.min = new int[3];
        this.max = new int[3];
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(corner1[i], corner2[i]);
            max[i] = Math.max(corner1[i], corner2[i]);
        }
    }

    public String getId() { return id; }

    public boolean contains(Location location) {
        double[] at = {location.x(), location.y(), location.z()};
        for (int i = 0; i < 3; i++) {
            int block = (int) Math.floor(at[i]);
            if (block < min[i] || block > max[i]) {
                return false;
            }
        }
        return world.equals(location.world());
    }
}
