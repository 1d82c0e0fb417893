package dev.pritaria.config;

/** Leaderboard time windows supported by the plugin. */
public enum LeaderboardPeriod {
    /**
     * Each name is lowercased to form its rewards.leaderboard-rewards config key.
     */
    DAILY,
    WEEKLY,
    MONTHLY,
}
