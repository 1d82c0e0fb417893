package dev.pritaria.afk;

import dev.pritaria.storage.PlayerTimeRecord;

import org.bukkit.entity.Player;

/**
 * Hook for other subsystems (rewards, Discord webhooks) to react to playtime accrual events
 * without the accrual engine needing to know about them directly.
 */
public interface AccrualListener {

    /** Fired whenever whole non-AFK seconds of playtime accrue, post-multiplier. */
    default void onSecondAccrued(Player player, PlayerTimeRecord record, long activeSecondsAdded) {}

    /** Fired when a player's AFK state changes. */
    default void onAfkStateChanged(Player player, PlayerTimeRecord record, boolean afk) {}

    /** Fired when a session begins (or is resumed via session-merge). */
    default void onSessionStart(Player player, PlayerTimeRecord record, boolean streakExtended) {}

    /** Fired when a session ends, before its record is saved. */
    default void onSessionEnd(Player player, PlayerTimeRecord record) {}
}
