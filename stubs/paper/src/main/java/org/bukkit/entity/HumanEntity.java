// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity extends Entity {
    void openInventory(Inventory inventory);
    Inventory getOpenInventory();
}
