package dev.pritaria.afk;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player turns AFK or back to active. Other plugins can listen to it; it cannot be
 * cancelled.
 */
public final class PlayerAfkStatusChangeEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final boolean afk;

    public PlayerAfkStatusChangeEvent(Player player, boolean afk) {
        // Chat wakes a player off the main thread, where Paper only accepts an asynchronous event.
        super(player, !Bukkit.isPrimaryThread());
        this.afk = afk;
    }

    /** True when the player has just turned AFK, false when back to active. */
    public boolean isAfk() {
        return afk;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
