/*
 * Marks an inventory as one hall-of-fame page and carries its period, 1-based page and page count,
 * which GuiListener reads to navigate. The inventory is attached after construction, because
 * Bukkit.createInventory needs the holder first.
 */
package dev.pritaria.gui;

import dev.pritaria.config.LeaderboardPeriod;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class HallOfFameHolder implements InventoryHolder {
    private final LeaderboardPeriod period;
    private final int page;
    private final int totalPages;
    private Inventory inventory;

    public HallOfFameHolder(LeaderboardPeriod period, int page, int totalPages) {
        this.period = period;
        this.page = page;
        this.totalPages = totalPages;
    }

    /**
     * Called by renderHallOfFame right after createInventory. getInventory returns whatever was
     * set here.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    public LeaderboardPeriod period() {
        return period;
    }

    public int page() {
        return page;
    }

    public int totalPages() {
        return totalPages;
    }
}
