// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Shared cancel flag of the cancellable player events here (Bukkit repeats it in each). */
public abstract class CancellablePlayerEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    protected CancellablePlayerEvent(Player who, boolean async) {
        super(who, async);
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
