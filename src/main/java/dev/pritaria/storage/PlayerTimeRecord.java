/*
 * Holds one player's playtime counters, streaks and milestone markers as mutable fields behind
 * paired accessors. The SQL storage fills it one field at a time from a row and binds it back the
 * same way. Two methods hold logic. addActiveSeconds moves all four active counters together and
 * floors each at zero, and setCurrentStreakDays also raises the longest streak when the new value
 * passes it.
 */
package dev.pritaria.storage;

import java.util.UUID;

/**
 * Mutable per-player state kept in memory and persisted to storage.
 * All durations are in seconds.
 */
public final class PlayerTimeRecord {

    private final UUID uuid;
    private String username;

    private long totalActiveSeconds;
    private long totalAfkSeconds;

    private long todayActiveSeconds;
    private long weekActiveSeconds;
    private long monthActiveSeconds;

    private int currentStreakDays;
    private int longestStreakDays;

    private long lastSeenEpochMillis;

    /** Epoch day of the last day credited toward the streak; -1 if none yet. */
    private long lastStreakEpochDay = -1L;

    /** Highest total-active-hours milestone already reached. */
    private long lastMilestoneHoursReached;

    /** Highest streak milestone (in days) already reached. */
    private int lastStreakMilestoneDaysReached;

    /**
     * Only identity is set. Every counter starts at zero and lastStreakEpochDay at -1, the same
     * defaults the table columns use.
     */
    public PlayerTimeRecord(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public UUID uuid() { return uuid; }

    public String username() { return username; }
    public void setUsername(String username) { this.username = username; }

    public long totalActiveSeconds() { return totalActiveSeconds; }
    public void setTotalActiveSeconds(long value) { this.totalActiveSeconds = value; }

    public long totalAfkSeconds() { return totalAfkSeconds; }
    public void setTotalAfkSeconds(long value) { this.totalAfkSeconds = value; }

    public long todayActiveSeconds() { return todayActiveSeconds; }
    public void setTodayActiveSeconds(long value) { this.todayActiveSeconds = value; }

    public long weekActiveSeconds() { return weekActiveSeconds; }
    public void setWeekActiveSeconds(long value) { this.weekActiveSeconds = value; }

    public long monthActiveSeconds() { return monthActiveSeconds; }
    public void setMonthActiveSeconds(long value) { this.monthActiveSeconds = value; }

    /**
     * Adds active (non-AFK) seconds across every counter. A negative value still
     * cannot drive a counter below zero.
     */
    public void addActiveSeconds(long seconds) {
        // Each counter is floored on its own. With today 10, total 100 and seconds -30, today
        // becomes 0 while total becomes 70.
        this.totalActiveSeconds = Math.max(0L, totalActiveSeconds + seconds);
        this.todayActiveSeconds = Math.max(0L, todayActiveSeconds + seconds);
        this.weekActiveSeconds = Math.max(0L, weekActiveSeconds + seconds);
        this.monthActiveSeconds = Math.max(0L, monthActiveSeconds + seconds);
    }

    public void addAfkSeconds(long seconds) {
        // Adds the value as given, with no floor at zero.
        this.totalAfkSeconds += seconds;
    }

    public int currentStreakDays() { return currentStreakDays; }
    public void setCurrentStreakDays(int value) {
        this.currentStreakDays = value;
        // Only raises the longest streak; a lower current streak leaves it unchanged.
        if (value > this.longestStreakDays) {
            this.longestStreakDays = value;
        }
    }

    public int longestStreakDays() { return longestStreakDays; }
    /**
     * Sets the value as given, without comparing it to the current streak. This lets mapRow
     * restore stored values exactly.
     */
    public void setLongestStreakDays(int value) { this.longestStreakDays = value; }

    public long lastSeenEpochMillis() { return lastSeenEpochMillis; }
    public void setLastSeenEpochMillis(long value) { this.lastSeenEpochMillis = value; }

    public long lastStreakEpochDay() { return lastStreakEpochDay; }
    public void setLastStreakEpochDay(long value) { this.lastStreakEpochDay = value; }

    public long lastMilestoneHoursReached() { return lastMilestoneHoursReached; }
    public void setLastMilestoneHoursReached(long value) { this.lastMilestoneHoursReached = value; }

    public int lastStreakMilestoneDaysReached() { return lastStreakMilestoneDaysReached; }
    public void setLastStreakMilestoneDaysReached(int value) { this.lastStreakMilestoneDaysReached = value; }
}
