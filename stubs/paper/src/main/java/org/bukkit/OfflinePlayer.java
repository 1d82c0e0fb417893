// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
    boolean isOnline();
}
