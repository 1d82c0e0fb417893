// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    Objective registerNewObjective(String name, String criteria, String displayName);
    Set<String> getEntries();
    void resetScores(String entry);
}
