// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerInteractEvent extends CancellablePlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerInteractEvent(Player who) {
        super(who, false);
    }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
