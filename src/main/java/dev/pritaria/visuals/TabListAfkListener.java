/*
 * Reacts to AFK status changes by rewriting the player's tab-list name, but only when the tab-list
 * AFK tag setting is on. Going AFK puts the rendered tag in front of the name, and coming back
 * sets the plain name again.
 */
package dev.pritaria.visuals;

import dev.pritaria.afk.PlayerAfkStatusChangeEvent;
import dev.pritaria.config.MessageService;
import dev.pritaria.config.PlaytimeSettings;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class TabListAfkListener implements Listener {

    private final PlaytimeSettings settings;
    private final MessageService messages;

    public TabListAfkListener(PlaytimeSettings settings, MessageService messages) {
        this.settings = settings;
        this.messages = messages;
    }

    @EventHandler
    public void onAfkChange(PlayerAfkStatusChangeEvent event) {
        if (!settings.tablistAfkTagEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        if (event.isAfk()) {
            // The tag is rendered again on each change, so edited message text takes effect
            // without a restart.
            String tag = messages.toLegacy(messages.render("afk.tablist-tag"));
            player.setPlayerListName(tag + player.getName());
        } else {
            // Setting the plain name also overwrites any other custom list name the player had.
            player.setPlayerListName(player.getName());
        }
    }
}
