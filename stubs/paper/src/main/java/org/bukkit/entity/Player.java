// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    void kickPlayer(String message);
    String getPlayerListName();
    void setPlayerListName(String name);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    String getDisplayName();
}
