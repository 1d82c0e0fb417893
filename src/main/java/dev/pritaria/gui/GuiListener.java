/*
 * Makes the leaderboard and hall-of-fame inventories read-only and turns clicks on their previous
 * and next slots into page changes. Views are recognised by their inventory holder type. The
 * period and page bounds stored on that holder are passed back to LeaderboardGuiService to reopen
 * the same view one page over.
 */
package dev.pritaria.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;

public final class GuiListener implements Listener {
    private final LeaderboardGuiService guiService;

    public GuiListener(LeaderboardGuiService guiService) {
        this.guiService = guiService;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        // Inventories with any other holder pass through untouched.
        if (!(holder instanceof LeaderboardHolder) && !(holder instanceof HallOfFameHolder)) {
            return;
        }
        // Cancelled before the player check, so every click while one of these views is open is
        // blocked, including clicks in the player's own inventory section.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player viewer)) {
            return;
        }
        // SLOT_PREV and SLOT_NEXT are the bottom-left and bottom-right of the 54-slot GUI. Raw
        // slots 54 and above belong to the player's own inventory and do nothing.
        int slot = event.getRawSlot();
        if (holder instanceof LeaderboardHolder lh) {
            // The bounds match where addNavItems places arrows. For example, on page 1 of 3, slot
            // 45 does nothing and slot 53 opens page 2.
            if (slot == LeaderboardGuiService.SLOT_PREV && lh.page() > 1) {
                guiService.openLeaderboard(viewer, lh.period(), lh.page() - 1);
            } else if (slot == LeaderboardGuiService.SLOT_NEXT && lh.page() < lh.totalPages()) {
                guiService.openLeaderboard(viewer, lh.period(), lh.page() + 1);
            }
        } else if (holder instanceof HallOfFameHolder hh) {
            if (slot == LeaderboardGuiService.SLOT_PREV && hh.page() > 1) {
                guiService.openHallOfFame(viewer, hh.period(), hh.page() - 1);
            } else if (slot == LeaderboardGuiService.SLOT_NEXT && hh.page() < hh.totalPages()) {
                guiService.openHallOfFame(viewer, hh.period(), hh.page() + 1);
            }
        }
    }
}
