/*
 * Shows each online player's live playtime in an action bar and a sidebar scoreboard, each
 * switched on or off by settings. start() schedules a repeating timer and stop() cancels it. On
 * each run, tickAll hands every player who has a session to that player's own scheduler, where
 * updatePlayer reads the session and record and draws the enabled displays.
 */
package dev.pritaria.visuals;

import dev.pritaria.afk.AccrualService;
import dev.pritaria.afk.PlayerSession;
import dev.pritaria.config.MessageService;
import dev.pritaria.config.MilestoneDefinition;
import dev.pritaria.config.PlaytimeSettings;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.pritaria.libs.folialib.FoliaLib;
import dev.pritaria.libs.folialib.wrapper.task.WrappedTask;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.util.TimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class LiveDisplayService {

    private static final String OBJECTIVE_NAME = "playtime_sidebar";

    private final AccrualService accrualService;
    private final PlaytimeSettings settings;
    private final MessageService messages;
    private final FoliaLib foliaLib;
    /**
     * Stays null until start() runs, which is why stop() checks it first.
     */
    private WrappedTask task;

    public LiveDisplayService(AccrualService accrualService, PlaytimeSettings settings, MessageService messages, FoliaLib foliaLib) {
        this.accrualService = accrualService;
        this.settings = settings;
        this.messages = messages;
        this.foliaLib = foliaLib;
    }

    public void start() {
        // There are 20 ticks in a second, and the interval is at least 20: a setting of 3 gives 60
        // ticks, while 0 or a negative value gives 20.
        int ticks = Math.max(20, settings.actionBarIntervalSeconds() * 20);
        task = foliaLib.getScheduler().runTimer(this::tickAll, ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }

    private void tickAll() {
        if (!settings.actionBarEnabled() && !settings.scoreboardEnabled()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerSession session = accrualService.session(player.getUniqueId());
            if (session == null) {
                continue;
            }
            // Each update runs on the player's entity scheduler and not in this loop, so
            // scoreboard and message calls happen in that player's context.
            foliaLib.getScheduler().runAtEntity(player, task -> updatePlayer(player, session));
        }
    }

    private void updatePlayer(Player player, PlayerSession session) {
        // The player may log out between the scheduling and the run of the task.
        if (!player.isOnline()) {
            return;
        }
        PlayerTimeRecord record = session.record();
        if (settings.actionBarEnabled()) {
            if (accrualService.isAfk(player.getUniqueId())) {
                messages.sendActionBar(player, "afk.you-are-afk-actionbar");
            } else {
                messages.sendActionBar(player, "stats.actionbar-live",
                    Placeholder.unparsed("session", TimeFormatter.format(session.sessionElapsedSeconds(System.currentTimeMillis()))),
                    Placeholder.unparsed("remaining", nextMilestoneRemaining(record))
                );
            }
        }
        if (settings.scoreboardEnabled()) {
            updateScoreboard(player, session, record);
        }
    }

    /**
     * Uses the first milestone in list order that is still above the total. With milestones of 1h
     * and 10h and a total of 5400 s, it gives 36000 - 5400 = 30600 s. It returns "-" once every
     * milestone is passed.
     */
    private String nextMilestoneRemaining(PlayerTimeRecord record) {
        for (MilestoneDefinition milestone : settings.milestones()) {
            long thresholdSeconds = milestone.hours() * 3600L;
            if (thresholdSeconds > record.totalActiveSeconds()) {
                return TimeFormatter.format(thresholdSeconds - record.totalActiveSeconds());
            }
        }
        return "-";
    }

    @SuppressWarnings("deprecation")
    private void updateScoreboard(Player player, PlayerSession session, PlayerTimeRecord record) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }
        Scoreboard scoreboard = player.getScoreboard();
        // A player on the shared main scoreboard gets a private board, so the sidebar is not shown
        // to everyone. That board is reused on later ticks.
        if (scoreboard == manager.getMainScoreboard()) {
            scoreboard = manager.getNewScoreboard();
        }
        Objective objective = scoreboard.getObjective(OBJECTIVE_NAME);
        if (objective == null) {
            objective = scoreboard.registerNewObjective(
                OBJECTIVE_NAME,
                "dummy",
                messages.toLegacy(messages.render("leaderboard.gui-title"))
            );
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        }

        // Every entry is wiped before redrawing, so stale lines such as an old total don't pile
        // up.
        for (String entry : scoreboard.getEntries()) {
            scoreboard.resetScores(entry);
        }

        String[] lines = new String[] {
            color(accrualService.isAfk(player.getUniqueId()) ? "&eAFK" : "&aActive"),
            color("&7Streak: &f" + record.currentStreakDays() + " days"),
            color("&7Total: &f" + TimeFormatter.format(record.totalActiveSeconds())),
            color("&7Today: &f" + TimeFormatter.format(record.todayActiveSeconds())),
            color("&7Session: &f" + TimeFormatter.format(session.sessionElapsedSeconds(System.currentTimeMillis())))
        };
        for (int i = 0; i < lines.length; i++) {
            // Scores count down from 5 to 1, so the sidebar shows the lines in array order from
            // the top.
            int score = lines.length - i;
            // Adding i reset codes keeps every entry unique, even when two lines render the same
            // text.
            objective.getScore(lines[i] + "§r".repeat(i)).setScore(score);
        }
        player.setScoreboard(scoreboard);
    }

    /**
     * Turns '&' colour codes into the section-sign form that the scoreboard text uses.
     */
    private String color(String legacyAmpersand) {
        return legacyAmpersand.replace('&', '§');
    }
}
