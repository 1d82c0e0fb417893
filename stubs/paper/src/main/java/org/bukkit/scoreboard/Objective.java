// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.scoreboard;

public interface Objective {
    String getName();
    String getDisplayName();
    DisplaySlot getDisplaySlot();
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
}
