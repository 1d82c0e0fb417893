/*
 * Forwards each player join and quit to the accrual service so it can open and close that player's
 * tracked session. The listener holds no state of its own.
 */
package dev.pritaria.afk;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Wires join/quit to the accrual service.
 */
public final class SessionLifecycleListener implements Listener {

    private final AccrualService accrualService;

    public SessionLifecycleListener(AccrualService accrualService) {
        this.accrualService = accrualService;
    }

    /**
     * MONITOR priority runs after handlers at every other priority, so the accrual service reacts
     * last to each join and quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        accrualService.onJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        accrualService.onQuit(event.getPlayer());
    }
}
