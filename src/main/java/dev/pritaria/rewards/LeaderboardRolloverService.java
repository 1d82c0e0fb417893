package dev.pritaria.rewards;

import dev.pritaria.afk.AccrualService;
import dev.pritaria.afk.PlayerSession;
import dev.pritaria.config.LeaderboardPeriod;
import dev.pritaria.config.LeaderboardRewardConfig;
import dev.pritaria.config.MessageService;
import dev.pritaria.config.PlaytimeSettings;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.pritaria.libs.folialib.FoliaLib;
import dev.pritaria.libs.folialib.wrapper.task.WrappedTask;
import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.Storage;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Watches for period boundaries (day, week, month rolling over) and fires
 * rewards for the final standings before resetting the leaderboard for
 * the new period. Each period's current label is persisted as storage meta
 * so a server restart mid-period doesn't re-fire an already completed
 * rollover.
 */
public final class LeaderboardRolloverService {

    private final Storage storage;
    private final PlaytimeSettings settings;
    private final MessageService messages;
    private final RewardCommandDispatcher dispatcher;
    private final DiscordAnnouncer discordAnnouncer;
    private final FoliaLib foliaLib;
    private final AccrualService accrualService;
    /**
     * Labels follow the server's default time zone, so period boundaries fall in server-local
     * time.
     */
    private final ZoneId zone = ZoneId.systemDefault();

    private WrappedTask task;

    public LeaderboardRolloverService(
            Storage storage,
            PlaytimeSettings settings,
            MessageService messages,
            RewardCommandDispatcher dispatcher,
            DiscordAnnouncer discordAnnouncer,
            FoliaLib foliaLib,
            AccrualService accrualService
    ) {
        this.storage = storage;
        this.settings = settings;
        this.messages = messages;
        this.dispatcher = dispatcher;
        this.discordAnnouncer = discordAnnouncer;
        this.foliaLib = foliaLib;
        this.accrualService = accrualService;
    }

    public void start() {
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            String metaKey = metaKey(period);
            String stored = storage.getMeta(metaKey, null);
            if (stored == null) {
                // No label stored yet: seed the current period without
                // firing rollover, since there's no previous period worth
                // settling up yet.
                storage.setMeta(metaKey, currentLabel(period));
            }
        }
        // Check once a minute, so a rollover lags its period boundary by at
        // most a minute.
        this.task = foliaLib.getScheduler().runTimerAsync(this::checkAll, 20L * 60L, 20L * 60L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }

    private void checkAll() {
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            checkPeriod(period);
        }
    }

    private void checkPeriod(LeaderboardPeriod period) {
        String metaKey = metaKey(period);
        String storedLabel = storage.getMeta(metaKey, null);
        String currentLabel = currentLabel(period);

        // Labels are only compared for equality, never ordered. A missing label still counts as a
        // change, and the current label then names the period being closed.
        if (storedLabel != null && storedLabel.equals(currentLabel)) {
            return;
        }

        // New period detected. Close out the expiring one before moving on.
        rollover(period, storedLabel == null ? currentLabel : storedLabel);
        // Written only after rollover returns, so if rollover throws, the old label stays and a
        // later check sees the change again.
        storage.setMeta(metaKey, currentLabel);
    }

    /**
     * Archive and rewards must run before the reset, because the reset clears the totals the
     * standings are read from.
     */
    private void rollover(LeaderboardPeriod period, String justEndedLabel) {
        // At least three rows are read even when the rank cache size is smaller; a cache size of 1
        // still reads 3.
        int topN = Math.max(3, settings.leaderboardRankCacheSize());
        List<PlayerTimeRecord> finalStandings = storage.topByPeriod(period, topN);

        // With no standings there is nothing to archive or reward, but the reset still runs.
        if (!finalStandings.isEmpty()) {
            storage.archiveHallOfFame(period, justEndedLabel, finalStandings);
            applyLeaderboardRewards(period, justEndedLabel, finalStandings);
        }

        storage.resetAllForPeriod(period);
        // Online players' live records are reset too, or their next save would write the old
        // counter back. Each is changed on its player's own thread.
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerSession session = accrualService.session(player.getUniqueId());
            if (session != null) {
                foliaLib.getScheduler().runAtEntity(player, task -> {
                    switch (period) {
                        case DAILY -> session.record().setTodayActiveSeconds(0L);
                        case WEEKLY -> session.record().setWeekActiveSeconds(0L);
                        case MONTHLY -> session.record().setMonthActiveSeconds(0L);
                    }
                });
            }
        }
    }

    private void applyLeaderboardRewards(LeaderboardPeriod period, String label, List<PlayerTimeRecord> standings) {
        LeaderboardRewardConfig reward = settings.leaderboardRewards(period);
        if (!reward.enabled()) {
            return;
        }

        for (Map.Entry<Integer, List<String>> entry : reward.rewardsByRank().entrySet()) {
            int rank = entry.getKey();
            // Ranks below 1 or past the rows read are skipped. For example, rank 10 with only 4
            // players pays nothing.
            if (rank < 1 || rank > standings.size()) {
                continue;
            }
            // Ranks are 1-based; the list is 0-based.
            PlayerTimeRecord winner = standings.get(rank - 1);

            // This flag gates both the broadcast and the Discord post; the Discord post is also
            // subject to its own toggles.
            if (reward.announce()) {
                messages.broadcast(
                        "rewards.leaderboard-winner",
                        Placeholder.unparsed("rank", String.valueOf(rank)),
                        Placeholder.unparsed("period", period.name()),
                        Placeholder.unparsed("player", winner.username())
                );
                discordAnnouncer.announceLeaderboardRollover(
                        winner.username() + " finished #" + rank + " on the " + period.name() + " (" + label + ") leaderboard!"
                );
            }

            dispatcher.dispatch(winner.uuid(), winner.username(), entry.getValue());
        }
    }

    private String metaKey(LeaderboardPeriod period) {
        // DAILY gives "rollover.daily.label". The root locale keeps lowercasing independent of the
        // server locale.
        return "rollover." + period.name().toLowerCase(Locale.ROOT) + ".label";
    }

    private String currentLabel(LeaderboardPeriod period) {
        // Shift the clock by the same fixed day-reset hour streaks use, so
        // "daily" rolls at the configured hour rather than midnight.
        Instant now = Instant.now().minus(settings.streakDayResetHour(), ChronoUnit.HOURS);
        // With a reset hour of 4, 03:30 still belongs to the previous day, and the day label
        // changes at 04:00.
        LocalDate date = now.atZone(zone).toLocalDate();

        return switch (period) {
            case DAILY -> date.toString();
            // ISO weeks start on Monday and use the week-based year, so late-December days can
            // carry the next year's "-W01". The week number is zero-padded, so week 3 gives
            // "-W03".
            case WEEKLY -> {
                WeekFields weekFields = WeekFields.ISO;
                yield date.get(weekFields.weekBasedYear()) + "-W"
                        + String.format("%02d", date.get(weekFields.weekOfWeekBasedYear()));
            }
            // Formats as year and month, "YYYY-MM".
            case MONTHLY -> YearMonth.from(date).toString();
        };
    }
}
