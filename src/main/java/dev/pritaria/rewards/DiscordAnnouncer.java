package dev.pritaria.rewards;

import dev.pritaria.config.PlaytimeSettings;
import dev.pritaria.hooks.DiscordWebhook;
import dev.pritaria.libs.folialib.FoliaLib;

import java.util.logging.Logger;

/**
 * Posts milestone and leaderboard-rollover announcements to Discord, gated
 * on independent toggles so admins can have one webhook handle all of
 * these, or only some. The HTTP send itself is dispatched to an async task
 * so the calling thread never blocks on Discord being slow or unreachable.
 */
public final class DiscordAnnouncer {

    private final PlaytimeSettings settings;
    private final FoliaLib foliaLib;
    private final Logger logger;

    public DiscordAnnouncer(PlaytimeSettings settings, FoliaLib foliaLib, Logger logger) {
        this.settings = settings;
        this.foliaLib = foliaLib;
        this.logger = logger;
    }

    public void announceMilestone(String content) {
        if (!settings.discordEnabled() || !settings.discordAnnounceMilestones()) {
            return;
        }
        send(content);
    }

    public void announceLeaderboardRollover(String content) {
        if (!settings.discordEnabled() || !settings.discordAnnounceLeaderboardRollover()) {
            return;
        }
        send(content);
    }

    private void send(String content) {
        // A blank URL disables sending even when both toggles are on, and then no async task is
        // scheduled.
        if (settings.discordWebhookUrl().isBlank()) {
            return;
        }

        // Built per send from the current setting rather than cached, so each announcement uses
        // whatever URL the settings hold at that moment.
        DiscordWebhook webhook = new DiscordWebhook(settings.discordWebhookUrl(), logger);
        foliaLib.getScheduler().runAsync(task -> webhook.sendBlocking(content));
    }
}
