/*
 * Implements the accrual callbacks to pay out hour milestones and login-streak milestones.
 * onSecondAccrued converts total active seconds to whole hours and pays every configured milestone
 * that lies above the record's last-reached mark and at or below that hour count. onSessionStart
 * applies the same window to streak days, but only when the streak was just extended. Each match
 * updates the record's marker in place, optionally broadcasts and posts to Discord, then hands the
 * milestone's commands to the dispatcher.
 */
package dev.pritaria.rewards;

import dev.pritaria.afk.AccrualListener;
import dev.pritaria.config.MessageService;
import dev.pritaria.config.MilestoneDefinition;
import dev.pritaria.config.PlaytimeSettings;
import dev.pritaria.config.StreakMilestoneDefinition;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;
import dev.pritaria.storage.PlayerTimeRecord;

import org.bukkit.entity.Player;

/**
 * Watches for hour milestones during accrual and login-streak day
 * milestones at session start, and fires their reward commands through
 * {@link RewardCommandDispatcher}.
 *
 * Milestone progress ("last reached") is tracked on the record, so a
 * milestone that has already been paid out never fires a second time.
 */
public final class RewardEngine implements AccrualListener {

    private final PlaytimeSettings settings;
    private final MessageService messages;
    private final RewardCommandDispatcher dispatcher;
    private final DiscordAnnouncer discordAnnouncer;

    public RewardEngine(
            PlaytimeSettings settings,
            MessageService messages,
            RewardCommandDispatcher dispatcher,
            DiscordAnnouncer discordAnnouncer
    ) {
        this.settings = settings;
        this.messages = messages;
        this.dispatcher = dispatcher;
        this.discordAnnouncer = discordAnnouncer;
    }

    @Override
    public void onSecondAccrued(Player player, PlayerTimeRecord record, long activeSecondsAdded) {
        // Integer division floors the value, so 7199 seconds counts as 1 hour and 7200 as 2; a
        // milestone fires only once its full hour is reached.
        long currentHours = record.totalActiveSeconds() / 3600L;
        // This exit applies only while whole hours do not exceed the last paid milestone. Between
        // milestones, e.g. last paid 1, current 5, next at 10, the loop below still runs on each
        // call and pays nothing.
        if (currentHours <= record.lastMilestoneHoursReached()) {
            return;
        }

        // Several milestones can pay in one call. For example, with last paid 0, current 5 and
        // milestones 1, 5 and 10, both 1 and 5 pay and 10 is skipped. The marker takes each
        // match's hours in iteration order, so with ascending milestones it ends at 5.
        for (MilestoneDefinition milestone : settings.milestones()) {
            if (milestone.hours() <= record.lastMilestoneHoursReached()) {
                continue;
            }
            if (milestone.hours() > currentHours) {
                continue;
            }

            // Mark as reached before dispatching, so the milestone is never
            // paid out twice.
            record.setLastMilestoneHoursReached(milestone.hours());

            // announce gates only the broadcast and the Discord post; the reward commands are
            // dispatched either way.
            if (milestone.announce()) {
                messages.broadcast(
                        "rewards.milestone-reached",
                        Placeholder.unparsed("player", player.getName()),
                        Placeholder.unparsed("hours", String.valueOf(milestone.hours()))
                );
                discordAnnouncer.announceMilestone(
                        player.getName() + " reached " + milestone.hours() + " hours of active playtime!"
                );
            }

            dispatcher.dispatch(player.getUniqueId(), player.getName(), milestone.commands());
        }
    }

    @Override
    public void onSessionStart(Player player, PlayerTimeRecord record, boolean streakExtended) {
        // A session that did not extend the streak pays no streak milestone, even if
        // currentStreakDays already meets a threshold.
        if (!streakExtended) {
            return;
        }

        for (StreakMilestoneDefinition milestone : settings.streakMilestones()) {
            // The window matches the hour path. With last paid 3, a streak of 7 and milestones 3,
            // 7 and 14, only 7 pays.
            if (milestone.days() <= record.lastStreakMilestoneDaysReached()) {
                continue;
            }
            if (milestone.days() > record.currentStreakDays()) {
                continue;
            }

            // The marker is set before broadcasting and dispatching, as on the hour path, so a
            // repeat callback on the same record does not pay this milestone again.
            record.setLastStreakMilestoneDaysReached(milestone.days());

            if (milestone.announce()) {
                messages.broadcast(
                        "rewards.streak-milestone-reached",
                        Placeholder.unparsed("player", player.getName()),
                        Placeholder.unparsed("days", String.valueOf(milestone.days()))
                );
                discordAnnouncer.announceMilestone(
                        player.getName() + " reached a " + milestone.days() + "-day login streak!"
                );
            }

            dispatcher.dispatch(player.getUniqueId(), player.getName(), milestone.commands());
        }
    }
}
