package dev.pritaria.storage;

import dev.pritaria.config.LeaderboardPeriod;

import java.util.UUID;

/**
 * One archived leaderboard placement for an ended DAILY/WEEKLY/MONTHLY period.
 */
public record HallOfFameEntry(
    LeaderboardPeriod period,
    String periodLabel,
    int rank,
    UUID uuid,
    String username,
    long activeSeconds,
    long recordedAtEpochMillis
) { }
