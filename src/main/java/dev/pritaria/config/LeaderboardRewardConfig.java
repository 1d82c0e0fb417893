package dev.pritaria.config;

import java.util.List;
import java.util.Map;

/** Reward settings for a single leaderboard period. */
public record LeaderboardRewardConfig(
        boolean enabled,
        boolean announce,
        Map<Integer, List<String>> rewardsByRank) {
}
